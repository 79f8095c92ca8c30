/*
 * Turns a set of nullable readings into exactly four display cells. An electric vehicle gets one
 * fixed set of cells and a fuel vehicle gets another. Each cell carries its label, unit, decimal
 * places and bar range, and fraction() turns its value into a 0..1 bar position. A missing reading
 * gives a cell with a null value, and no array slot is ever left null.
 */
package com.lantaza.s1;

// 纯仪表模式四格数据的取值逻辑：电车显示电量/包压/功率/电池温度，
// 燃油车显示水温/电压/负荷，第四格有 G 值读数时显示 G 值，否则显示油量。
final class PureClusterCells {

    private PureClusterCells() {
    }

    // 仪表格子的源数据；字段缺失用 null 表达。
    static final class Source {
        Double coolantTempC;
        Double batteryVoltageV;
        Double fuelLevelPercent;
        Double engineLoadPercent;
        // G 值：有读数时顶替油量格。
        Double planarG;
        Double evSocPercent;
        Double evPackVoltageV;
        Double evPowerKw;
        Double evBatteryTempC;
    }

    // 有电量或功率读数即视为电车。
    static boolean isElectric(final Source source) {
        // Pack voltage or battery temperature alone does not count. For example, only
        // evPackVoltageV = 400 gives the fuel layout, and that voltage is not shown.
        return source != null && (source.evSocPercent != null || source.evPowerKw != null);
    }

    // 四格显示数据；source 为 null 时各格均无值。
    static Cell[] of(final Source rawSource) {
        // A null source becomes an empty one, so isElectric is false and the result is four fuel
        // cells with null values.
        final Source source = rawSource != null ? rawSource : new Source();
        final Cell[] cell = new Cell[4];
        if (isElectric(source)) {
            cell[0] = new Cell("电量", source.evSocPercent, "%", 0, 0.0, 100.0);
            cell[1] = new Cell("包压", source.evPackVoltageV, "V", 0, 250.0, 450.0);
            // Negative values still get a bar: -50 kW gives (-50+100)/400 = 0.125.
            cell[2] = new Cell("功率", source.evPowerKw, "kW", 0, -100.0, 300.0);
            cell[3] = new Cell("电池", source.evBatteryTempC, "°C", 0, -15.0, 60.0);
            return cell;
        }
        cell[0] = new Cell("水温", source.coolantTempC, "°C", 0, 40.0, 120.0);
        // This is the only fuel cell with one decimal place.
        cell[1] = new Cell("电压", source.batteryVoltageV, "V", 1, 10.0, 15.0);
        cell[2] = new Cell("负荷", source.engineLoadPercent, "%", 0, 0.0, 100.0);
        // 有 G 值读数时把油量格换成 G 值。
        cell[3] = source.planarG != null
                ? new Cell("G 值", source.planarG, "g", 2, 0.0, 1.2)
                : new Cell("油量", source.fuelLevelPercent, "%", 0, 0.0, 100.0);
        return cell;
    }

    // label/unit/decimals 随格写死；value 为 null 表示无读数。
    // scaleMin/scaleMax 为进度条量程。
    static final class Cell {
        final String label;
        final Double value;
        final String unit;
        final int decimals;
        final double scaleMin;
        final double scaleMax;

        Cell(final String label, final Double value, final String unit, final int decimals,
             final double scaleMin, final double scaleMax) {
            this.label = label;
            this.value = value;
            this.unit = unit;
            this.decimals = decimals;
            this.scaleMin = scaleMin;
            this.scaleMax = scaleMax;
        }

        // 进度 0..1；值缺失返回 -1（不画进度条）。量程退化时也视为缺失，避免除零。
        double fraction() {
            // NaN and infinite values are treated the same as a missing reading.
            if (value == null || value.isNaN() || value.isInfinite()) {
                return -1.0;
            }
            final double span = scaleMax - scaleMin;
            if (span <= 0.0) {
                return -1.0;
            }
            // Out-of-range values are clamped. For example, 12.5 V on 10..15 gives 2.5/5 = 0.5,
            // and a coolant temperature of 130 on 40..120 gives 1.0.
            return Math.max(0.0, Math.min(1.0, (value - scaleMin) / span));
        }
    }
}
