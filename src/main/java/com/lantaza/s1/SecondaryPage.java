/*
 * Enumerates secondary pages, each with its display title and the AppTab that owns it. Several
 * pages share an owner: four under DASHBOARD, four under TOOLBOX, one under ECOSYSTEM and eight
 * under MINE.
 */
package com.lantaza.s1;

enum SecondaryPage {
    DATA("数据总览", AppTab.DASHBOARD),
    DIAGNOSTICS("全车诊断", AppTab.DASHBOARD),
    OBD_TRACE("原始报文", AppTab.DASHBOARD),
    CONNECTION("连接管理", AppTab.DASHBOARD),
    LAP("圈速", AppTab.TOOLBOX),
    SOUND("声浪", AppTab.TOOLBOX),
    RECORDING("记录", AppTab.TOOLBOX),
    NAVIGATION_CAST("导航投屏", AppTab.TOOLBOX),
    RING("指环监测", AppTab.ECOSYSTEM),
    ACCOUNT("账号", AppTab.MINE),
    DEVICE("设备与 OTA", AppTab.MINE),
    MEMBERSHIP("会员", AppTab.MINE),
    PERMISSIONS("授权节点", AppTab.MINE),
    SYSTEM_PERMISSIONS("系统权限", AppTab.MINE),
    PRIVACY_POLICY("隐私政策", AppTab.MINE),
    ABOUT("关于", AppTab.MINE),
    SETTINGS("设置", AppTab.MINE);

    final String title;
    final AppTab ownerTab;

    SecondaryPage(String title, AppTab ownerTab) {
        this.title = title;
        this.ownerTab = ownerTab;
    }
}
