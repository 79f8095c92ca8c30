/*
 * Holds the privacy policy text as static data: four header strings, a short summary of title and
 * explanation pairs, and an ordered list of sections, each with a title, its paragraphs and an
 * emphasis flag. The header strings are compile-time constants, so they are folded into the
 * section text where they are concatenated. Editing the version, operator or contact string
 * therefore changes the section text as well, and no other step is needed to keep them in step.
 * Nothing is built at run time beyond the arrays themselves.
 */
package com.lantaza.s1;

// 隐私政策正文，按章节组织。
final class PrivacyDocument {

    /**
     * Shown in the page header and repeated in the last section, so one edit updates both places.
     */
    static final String VERSION = "2026.10";
    static final String EFFECTIVE_DATE = "2026-10-24";
    static final String OPERATOR_NAME = "示例运营科技（Example Operator Tech）";
    /**
     * Concatenated into two sections, the rights section and the final contact section.
     */
    static final String CONTACT_EMAIL = "privacy@operator.example";

    /**
     * One policy section. The paragraphs array is stored as given rather than copied, so it must
     * not be modified after construction. Each element becomes one text block on the page.
     */
    final static class Section {
        final String title;
        final String[] paragraphs;
        // 强调段：标题用强调色，正文套底纹面板。
        final boolean emphasized;

        Section(final String title, final String[] paragraphs, final boolean emphasized) {
            this.title = title;
            this.paragraphs = paragraphs;
            this.emphasized = emphasized;
        }
    }

    // 同意前先看到的要点：每项为 {标题, 说明}。
    static final String[][] SUMMARY = {
            {"默认只存本机", "采集数据写在本机，不联网也能用；上传默认关闭，要你单独打开 A3。"},
            {"车架号不留原文", "VIN 读出后立即做 HMAC 摘要，密钥只在你手机里，服务端拿不到可还原的 VIN。"},
            {"授权逐项独立", "上传（A3）与 AI 解析（A5）是两个勾选项，互不隐含，随时可关。"},
    };

    /**
     * Array order is display order, because the page iterates this array front to back. Only the
     * third section is emphasized. Paragraph numbering such as "1." is typed into the text itself,
     * so inserting or removing a paragraph means renumbering by hand.
     */
    static final Section[] SECTIONS = {
            new Section("一、我们收集哪些信息", new String[]{
                    "1. 车辆运行数据：经 OBD 适配器读取的转速、车速、水温、油量、节气门、进气、电瓶电压、胎压与胎温、故障码等标准通道。适配器可以挂在仪表硬件上由手机经局域网读取，也可以由手机蓝牙直连——两种方式读到的内容相同。",
                    "2. 车架号（VIN）：不保存原文。读出后立即用 HMAC-SHA256 计算摘要，只保留摘要用于「同一辆车的数据归到一起」，密钥仅存在本机。",
                    "3. 定位信息：只在「圈速」页打开且你点了「开始接收定位」时采集，且只用前台定位；不申请后台定位，不保存轨迹点，成绩只存时间、里程、最高速与是否含定位断档。",
                    "4. 设备信息：仪表序列号、蓝牙适配器标识（用于下次自动连接同一台设备）、App 版本与构建信息。",
                    "5. 指环监测数据（如你的硬件支持）：心率、血氧、活动与睡眠，仅在你主动开启监测时采集。",
            }, false),
            new Section("二、数据存在哪里", new String[]{
                    "本机优先：所有采集默认写入本机应用私有目录，不联网也能完整使用。",
                    "只有你打开「上传采集数据（A3）」后，录制文件才会发送到你配置的服务端；未开启时 App 在发出任何网络请求之前就拒绝，这一点由代码强制，不依赖界面提示。",
                    "上传内容与用途：用于你自己的历史回看，以及（在你另行授权 A5 时）辅助解析厂商私有报文。",
            }, false),
            new Section("三、我们不做的事", new String[]{
                    "不保存 VIN 原文，不做车辆身份的反向还原。",
                    "不向第三方出售、出租或交换你的车辆数据。",
                    "不在后台录音、拍照或读取完整相册。",
                    "不基于你的行车数据做广告画像或定向投放。",
                    "不采集通讯录、短信、剪贴板内容。",
            }, true),
            new Section("四、授权是分开的，且随时可改", new String[]{
                    "A1 本地连接设备、A2 读取实时遥测：使用 App 的基本前提，不接受则无法获取车辆数据。",
                    "A3 上传车辆数据：默认关闭，单独授权。",
                    "A5 允许 AI 解析行车数据：默认关闭，单独授权。勾选 A3 不等于允许 A5，反之亦然——上传是数据流向，解析是分析行为，两件事的风险不同。",
                    "A4 云端账号、A6 诊断写操作：Android 版尚未接入对应能力，接入前不提供开关；接入时会以独立勾选项出现，不做「一键全同意」。",
                    "上述开关位于「我的 → 授权节点」，关闭后立即生效。",
            }, false),
            new Section("五、保存期限与删除", new String[]{
                    "本机录制文件：由你自行删除，删除即不可恢复；App 不保留副本。",
                    "已上传的车辆数据：保存在你的服务端账号下，直到你删除。",
                    "设备解绑会同时撤销服务端的上传资格，避免「你以为停了、其实还在传」。",
            }, false),
            new Section("六、你的权利", new String[]{
                    "随时查看与修改上述授权；撤回同意不需要理由，也不影响撤回前已完成的处理。",
                    "就个人信息处理提出异议或投诉，可发邮件至 " + CONTACT_EMAIL + "。",
                    "若对本应用的处理方式不满意，可向监管部门投诉。",
            }, false),
            new Section("七、系统权限用途", new String[]{
                    "蓝牙：连接仪表硬件与指环。拒绝后无法读取车辆数据，但本地已有数据仍可查看。",
                    "本地网络 / Wi-Fi：发现局域网内的仪表硬件、读取实时遥测。拒绝后只能用蓝牙链路。",
                    "通知：固件更新与后台监测提醒。拒绝后不影响功能，只是收不到主动提醒。",
                    "定位（使用期间）：圈速计时与建线。拒绝后圈速不可用；其余功能不受影响。App 不申请后台定位，离开圈速页立即停止采集。",
                    "电池优化白名单：仅用于保持指环后台监测不被系统杀掉，属于你可选的授权。",
            }, false),
            new Section("八、未成年人", new String[]{
                    "本产品面向具备完全民事行为能力的驾驶员。若你未满 14 周岁，请在监护人陪同下阅读本政策，并由监护人代为同意。",
            }, false),
            new Section("九、政策更新与联系我们", new String[]{
                    "条款实质变更时会在 App 内重新弹出同意，而不是默认继续沿用；不同意的可以只使用本地功能。",
                    "当前版本 " + VERSION + "，生效日期 " + EFFECTIVE_DATE + "。",
                    "运营者：" + OPERATOR_NAME + "。联系方式：" + CONTACT_EMAIL + "。",
            }, false),
    };

    /**
     * The private constructor stops instantiation, because all content is static.
     */
    private PrivacyDocument() {
    }
}
