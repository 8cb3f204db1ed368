/*
 * Renders the signed-in user's profile page from Gson JsonObject data: a header card, a points
 * card, grouped setting rows and a logout button. ProfileContent holds no state of its own and
 * turns every tap into a string key such as "nickname", "avatar", "space", "devices",
 * "refreshPoints" or "logout" passed to onAction, which the caller must handle. The busy flag is
 * threaded into each row, the logout button and the points refresh, disabling them all at once
 * while an action runs. ProfilePointsCard reads the balance through amount and the expiry lots
 * through rows, and swaps in error text when error is non-null.
 */
package com.cymedor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CardMembership
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Workspaces
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.JsonObject
import java.text.DecimalFormat

/**
 * Builds the whole profile column with 24dp between sections; the caller supplies user, space,
 * busy and the points state and must react to the action keys, since nothing here changes state
 * directly.
 */
@Composable
fun ProfileContent(
    user: JsonObject,
    space: String,
    busy: Boolean,
    points: JsonObject = JsonObject(),
    error: String? = null,
    loading: Boolean = false,
    onAction: (String) -> Unit,
) {
    // A blank nickname falls back to a placeholder, and this one value feeds both the header and
    // the nickname row so the two always match.
    val nickname = text(user, "nickname").ifBlank { "示例用户" }
    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Text("我的", style = MaterialTheme.typography.titleLarge)
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = panel,
            border = BorderStroke(1.dp, border),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(brand.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank avatar value shows a tinted Person icon; otherwise the image is
                    // loaded with thumbnailUrl at 192, cropped into the 64dp circle, and the brand
                    // logo is painted if loading fails.
                    if (text(user, "avatar").isBlank()) {
                        Icon(
                            Icons.Outlined.Person,
                            null,
                            tint = brand,
                            modifier = Modifier.size(32.dp),
                        )
                    } else AsyncImage(
                        model = thumbnailUrl(text(user, "avatar"), 192),
                        contentDescription = "个人头像",
                        modifier = Modifier.fillMaxSize(),
                        error = painterResource(R.drawable.brand_logo),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Weight 1f lets the name column take all width left after the avatar, so a long
                // nickname wraps to two lines and then ellipsizes instead of pushing the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        nickname,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val phone = text(user, "phone")
                    // Only exactly eleven digits are masked, e.g. 13812345678 becomes 138****5678;
                    // any other value is shown unchanged, and a blank one becomes a generic
                    // account label.
                    val maskedPhone = if (phone.matches(Regex("\\d{11}"))) {
                        phone.take(3) + "****" + phone.takeLast(4)
                    } else phone
                    Text(
                        maskedPhone.ifBlank { "个人账户" },
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The refresh is disabled when either the points request is loading or another action is
        // busy.
        ProfilePointsCard(points, space, error, loading || busy) { onAction("refreshPoints") }
        ProfileGroup("个人资料") {
            ProfileRow(Icons.Outlined.Badge, "昵称", nickname, busy) { onAction("nickname") }
            ProfileDivider()
            ProfileRow(Icons.Outlined.AccountCircle, "头像", "修改", busy) { onAction("avatar") }
        }
        ProfileGroup("工作与账户") {
            // A blank space name shows a prompt to choose a space instead of an empty value.
            ProfileRow(
                Icons.Outlined.Workspaces,
                "工作空间",
                space.ifBlank { "选择空间" },
                busy,
            ) { onAction("space") }
            ProfileDivider()
            ProfileRow(Icons.Outlined.Devices, "登录设备", "", busy) { onAction("devices") }
            ProfileDivider()
            // WorkspaceScreens opens the purchase page on these two keys, with its tab preset.
            ProfileRow(Icons.Outlined.AccountBalanceWallet, "充值", "", busy) { onAction("recharge") }
            ProfileDivider()
            ProfileRow(Icons.Outlined.CardMembership, "会员", "", busy) { onAction("membership") }
        }
        ProfileGroup("联系我们") { ContactRows() }
        ProfileGroup("隐私与协议") { LegalRows() }
        // The clip comes before clickable so the press ripple stays inside the rounded corners;
        // the whole surface is the tap target and is disabled while busy.
        Surface(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    enabled = !busy,
                    role = Role.Button,
                ) { onAction("logout") },
            shape = RoundedCornerShape(12.dp),
            color = panel,
            border = BorderStroke(1.dp, border),
        ) {
            Row(
                modifier = Modifier
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.ExitToApp,
                    null,
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "退出登录",
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lays out a small muted title over one bordered, rounded surface, with the rows stacked in a
 * plain Column inside it so dividers sit flush between them.
 */
@Composable
private fun ProfileGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            title,
            color = muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp),
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = panel,
            border = BorderStroke(1.dp, border),
        ) {
            Column(content = content)
        }
    }
}

@Composable
private fun ProfileDivider() {
    // The 52dp start inset starts the line past the 48dp taken by row padding, icon and gap, so it
    // runs under the text only.
    HorizontalDivider(
        Modifier.padding(start = 52.dp),
        thickness = 0.5.dp,
        color = border,
    )
}

/**
 * Builds one tappable setting row: icon, title, a muted right-aligned value and a chevron, with
 * onClick ignored while busy.
 */
@Composable
private fun ProfileRow(
    icon: ImageVector,
    title: String,
    value: String,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // clickable is applied before heightIn and padding, so the whole padded row of at least 60dp
    // responds to touch, not just its content.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, tint = muted, modifier = Modifier.size(20.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge)
        // Weight 1f lets the value fill the gap between title and chevron and ellipsize on one
        // line; an empty value, as in the devices row, leaves only the chevron.
        Text(
            value,
            color = muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
        Icon(
            Icons.Outlined.ChevronRight,
            null,
            tint = muted,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Shows the available balance, a refresh button, a metrics strip or the error text, a web recharge
 * link, and the space name with the nearest expiry in days; error non-null switches every
 * points-derived part to its error form.
 */
@Composable
fun ProfilePointsCard(
    points: JsonObject,
    space: String,
    error: String?,
    loading: Boolean,
    onRefresh: () -> Unit,
) {
    // Any error shows a dash instead of the balance, even if points still holds older data.
    val balance = if (error != null) "—" else amount(points, "availableBalance")
    val uriHandler = LocalUriHandler.current
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = panel,
        border = BorderStroke(1.dp, brand.copy(alpha = 0.18f)),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(brand.copy(alpha = 0.07f), Color.Transparent),
                    ),
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = brand,
                )
                Text(
                    "我的积分",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The 48dp size keeps a full touch target around the 18dp icon; while loading the
                // button is disabled and shows a spinner, so repeated taps send no further
                // refresh.
                IconButton(
                    onClick = onRefresh,
                    enabled = !loading,
                    modifier = Modifier.size(48.dp),
                ) {
                    if (loading) CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    else Icon(
                        Icons.Outlined.Refresh,
                        contentDescription = "刷新积分",
                        tint = if (error != null)
                            MaterialTheme.colorScheme.error
                        else muted,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "可用余额",
                    color = muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // 极大余额缩小字号。
                    val valueStyle = if (balance.length > 10)
                        MaterialTheme.typography.headlineLarge
                    else
                        MaterialTheme.typography.displayMedium
                    // fill = false lets the balance shrink to its content, and weight lets it give
                    // up width so the unit label beside it stays visible; e.g. 1,234,567.89 has 12
                    // characters and so uses the smaller headline style.
                    Text(
                        balance,
                        color = brand,
                        style = valueStyle,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    Text(
                        "积分",
                        color = muted,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
            }
            // On error the message replaces the metrics strip; otherwise PointsMetricsStrip draws
            // from the same points object on a translucent canvas surface.
            if (error != null) Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            ) else Surface(
                shape = RoundedCornerShape(12.dp),
                color = canvas.copy(alpha = 0.45f),
            ) {
                PointsMetricsStrip(points, Modifier.padding(horizontal = 12.dp))
            }
            // 充值入口指向网页版。
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "充值请访问网页版：",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The link opens through LocalUriHandler and stays clickable regardless of
                // loading, busy or error.
                Text(
                    "https://app.sample-vendor.example",
                    color = brand,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable(role = Role.Button) {
                        uriHandler.openUri("https://app.sample-vendor.example")
                    },
                )
            }
            // 所属工作空间。
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Outlined.Workspaces,
                    contentDescription = "所属工作空间",
                    modifier = Modifier.size(14.dp),
                    tint = muted,
                )
                // Weight 1f lets the space name ellipsize so the expiry label at the end of the
                // row keeps its room.
                Text(
                    space.ifBlank { "未选择空间" },
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (error == null) {
                    // Only lots whose availablePoints parses above zero count, with a non-numeric
                    // value treated as zero; lots with an unparsable expireInDays are dropped, and
                    // the smallest remaining day count wins, e.g. lots at 30 and 7 days give 7.
                    val days = rows(points, "balanceLots")
                        .filter { (text(it, "availablePoints").toDoubleOrNull() ?: 0.0) > 0 }
                        .mapNotNull { text(it, "expireInDays").toIntOrNull() }
                        .minOrNull()
                    // No qualifying lot leaves days null and hides the label; zero or a negative
                    // count shows the today wording.
                    if (days != null) Text(
                        if (days <= 0) "最近到期 · 今天" else "最近到期 · $days 天",
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** The official group row; tapping it shows the group's QR code in a dialog. */
@Composable
private fun ContactRows() {
    var open by remember { mutableStateOf(false) }
    ProfileRow(Icons.Outlined.Groups, "官方交流群", "扫码加入", false) { open = true }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("关闭") } },
        title = { Text("官方交流群") },
        text = {
            Image(
                painterResource(R.drawable.official_group_qr),
                contentDescription = "官方交流群二维码",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
        },
    )
}

/** One row per bundled legal text, each opening it in LegalDocumentDialog. */
@Composable
private fun LegalRows() {
    var document by remember { mutableStateOf<LegalDocument?>(null) }
    LegalDocument.entries.forEachIndexed { index, entry ->
        if (index > 0) ProfileDivider()
        ProfileRow(
            if (entry == LegalDocument.PRIVACY) Icons.Outlined.PrivacyTip else Icons.Outlined.Description,
            entry.title,
            "",
            false,
        ) { document = entry }
    }
    document?.let { selected -> LegalDocumentDialog(selected) { document = null } }
}

/**
 * The points object's other figures side by side, each formatted through amount: total, used,
 * frozen and expiring within seven days; a missing figure shows a dash.
 */
@Composable
private fun PointsMetricsStrip(points: JsonObject, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        listOf(
            "totalBalance" to "累计获得",
            "usedBalance" to "已使用",
            "frozenBalance" to "冻结中",
            "expiringSoon" to "7 天内到期",
        ).forEach { (key, label) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(amount(points, key), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(label, color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Parses the value under key as BigDecimal and formats it with grouping and at most two decimals,
 * e.g. 1234567.891 becomes 1,234,567.89 and 12.50 becomes 12.5; a value that does not parse gives
 * a dash, and the separators follow the default locale.
 */
private fun amount(points: JsonObject, key: String): String {
    val decimal = text(points, key).toBigDecimalOrNull() ?: return "—"
    return DecimalFormat("#,##0.##").format(decimal)
}
