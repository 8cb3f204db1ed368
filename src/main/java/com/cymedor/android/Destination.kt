/*
 * A screen plus optional project, episode and item strings, empty by default.
 */
package com.cymedor.android

data class Destination(val screen: Screen, val project: String = "", val episode: String = "", val item: String = "")

/** The app's destinations, each with the title its page and the project list show. */
enum class Screen(val title: String) {
    HOME("灵感"),
    ASSETS("资产"),
    PROJECTS("我的项目"),
    PROJECT("剧集"),
    GLOBAL("设定"),
    EPISODE("剧集制作"),
    MATERIALS("素材"),
    MATERIAL("素材详情"),
    STORYBOARD("分镜"),
    PLAYER("播放"),
    PROFILE("我的"),
    TEAMS("工作空间"),
    DEVICES("登录设备"),
    PURCHASE("购买"),
}
