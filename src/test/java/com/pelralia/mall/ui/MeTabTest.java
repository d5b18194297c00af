/*
 * Checks the me tab's account screen and the two forms it opens, change password and suggestions,
 * against the fake server data. The account test walks from the main screen to the account screen
 * and follows its rows. It then logs out and checks that the stored shop id is cleared and that
 * the login screen starts in a fresh task. The password test uses a shop of its own, made by
 * shop(), so changing the password cannot break other tests' logins. The suggestion test reads
 * back the last entry the server stored.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;
import com.pelralia.mall.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeTabTest extends AppTest {

    /** The me tab opens the account screen: version, change password, suggestions, log out to the login screen. */
    @Test
    public void accountScreenShowsTheVersionAndLogsOut() {
        logIn("1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rlMe);
        click(main, R.id.tvMyAccount);
        Activity me = next(main);
        assertTrue(me instanceof MeActivity);
        assertEquals("v1.0.0", text(me, R.id.tvVersion));
        click(me, R.id.tvChangePsw);
        assertTrue(next(me) instanceof ChangePswActivity);
        click(me, R.id.tvSuggest);
        assertTrue(next(me) instanceof SuggestActivity);

        click(me, R.id.tvExit);
        // The confirm dialog's button is found by its text; the shop id and the login intent
        // change only after it is clicked.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出").performClick();
        assertEquals("", PreferenceUtils.getShopId(context()));
        Intent login = shadowOf(me).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Both flags together clear the back stack, so Back on the login screen cannot return to
        // the account screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // logged out, every row of the me tab opens the login screen
        click(main, R.id.tvMyAccount);
        assertTrue(next(main) instanceof LoginActivity);
        // The main screen must also finish when it sends a logged-out user to login.
        assertTrue(main.isFinishing());
    }

    /** The button waits for the old and new passwords, the repeat must match, a wrong old password is refused. */
    @Test
    public void changePasswordNeedsAMatchingRepeat() {
        JSONObject shop = shop("t5-psw");
        shop.put("password", "old111");
        logIn("t5-psw");
        ChangePswActivity screen = start(ChangePswActivity.class);
        type(screen, R.id.etOldPsw, "old111");
        // The button enables once the old and new fields hold text; the repeat field plays no part
        // in that.
        assertFalse(screen.findViewById(R.id.change).isEnabled());
        type(screen, R.id.etNewPsw, "new222");
        assertTrue(screen.findViewById(R.id.change).isEnabled());
        // A repeat that doesn't match is refused on the device with a toast, before any request.
        type(screen, R.id.etNewPswRepeat, "new333");
        click(screen, R.id.change);
        assertEquals(context().getString(R.string.error_psw_repeat), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etOldPsw, "wrong");
        // The repeat keeps a trailing space yet passes the match below, so the comparison ignores
        // that space.
        type(screen, R.id.etNewPswRepeat, "new222 ");
        click(screen, R.id.change);
        // The server refuses the wrong old password: the screen stays open and the stored password
        // is unchanged.
        waitForToast("原密码不正确");
        assertFalse(screen.isFinishing());
        assertEquals("old111", shop.getString("password"));

        // With the right old password and the repeat left from before, the change goes through and
        // the server's record holds the new password.
        type(screen, R.id.etOldPsw, "old111");
        click(screen, R.id.change);
        waitFor("the change", screen::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("new222", shop.getString("password"));
    }

    /** A suggestion needs a type and a description, then reaches the server with the app version. */
    @Test
    public void suggestionNeedsATypeAndADescription() {
        logIn("1");
        SuggestActivity screen = start(SuggestActivity.class);
        type(screen, R.id.etProblemDesc, "t5 建议");
        // With a description but no type, the missing type is reported first.
        click(screen, R.id.feedback);
        assertEquals("请选择反馈类型", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.rb_2);
        // A description of spaces only counts as empty.
        type(screen, R.id.etProblemDesc, "  ");
        click(screen, R.id.feedback);
        assertEquals("请输入问题描述", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etProblemDesc, "t5 建议");
        click(screen, R.id.feedback);
        waitFor("the answer", screen::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        JSONArray all = server.data().getJSONArray("suggestions");
        // The server appends each suggestion, so the newest is last.
        JSONObject sent = all.getJSONObject(all.size() - 1);
        assertEquals("2", sent.getString("type"));
        assertEquals("t5 建议", sent.getString("content"));
        // The version is sent without the leading v that the account screen shows.
        assertEquals("1.0.0", sent.getString("app_version"));
    }

    /** A shop of this test's own in the server's data (only the fields the password change reads). */
    private static JSONObject shop(String id) {
        // Returns the shop if it already exists, so repeated calls reuse it; otherwise adds one
        // with only an id and a mobile, and the caller sets the password.
        JSONArray shops = server.data().getJSONArray("shops");
        for (int i = 0; i < shops.size(); i++) {
            if (id.equals(shops.getJSONObject(i).getString("shop_id"))) return shops.getJSONObject(i);
        }
        JSONObject shop = new JSONObject();
        shop.put("shop_id", id);
        shop.put("mobile", "13900000005");
        shops.add(shop);
        return shop;
    }
}
