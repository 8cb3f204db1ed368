package com.cymedor.android

import org.junit.Assert.assertEquals
import org.junit.Test

/** Spaces are listed, created and chosen; the choice is kept and Home works in it. */
class WorkspacesTest : AppTest() {
    @Test
    fun createsAndChoosesASpace() {
        val token = signIn()
        launch()
        waitFor("选择空间")
        tap("我的")
        tap("工作空间")
        tap("创建工作空间")
        type("空间名称", "剧组一号")
        tap("保存")
        tap("剧组一号")
        until { vm().destination.screen == Screen.PROFILE }
        val id = vm().teamId
        assertEquals(id, text(rows(api(token).request("team/list")).single(), "id"))
        scenario.close()
        launch()
        until { vm().team != null }
        assertEquals(id, vm().teamId)
        assertEquals(id, vm().inspiration.teamId)
    }
}
