/*
 * Drives the account screens end to end against the in-JVM server. Covered are login, two-step
 * shop registration, password reset, the local mobile number check, the code button countdown and
 * the label limit. Each flow types into fields, clicks, and waits for a toast or for the screen to
 * finish. The tests then check the stored shop id or the server's own JSON data. Tests that add to
 * that shared data either use unique mobile numbers or remove what they added.
 */
package com.pelralia.mall.ui;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelralia.mall.AppTest;
import com.pelralia.mall.R;
import com.pelralia.mall.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    @Test
    public void logInWithTheDemoAccount() {
        // The login button is enabled only while both fields hold text; a number padded with
        // spaces still counts.
        LoginActivity login = start(LoginActivity.class);
        View button = login.findViewById(R.id.login);
        assertFalse(button.isEnabled());
        type(login, R.id.etPassword, "654321");
        assertFalse(button.isEnabled());
        type(login, R.id.etAccount, " 13800138000 ");
        assertTrue(button.isEnabled());
        type(login, R.id.etPassword, "");
        assertFalse(button.isEnabled());
        type(login, R.id.etPassword, "654321");
        assertTrue(button.isEnabled());
        type(login, R.id.etAccount, "");
        assertFalse(button.isEnabled());
        type(login, R.id.etAccount, " 13800138000 ");
        click(login, R.id.login);
        // A wrong password leaves the screen open and stores no shop id; an empty id means logged
        // out.
        waitForToast("账号或密码错误");
        assertFalse(login.isFinishing());
        assertEquals("", PreferenceUtils.getShopId(context()));

        type(login, R.id.etPassword, "123456");
        click(login, R.id.login);
        // The screen finishing is the sign that the login succeeded.
        waitFor("the login", login::isFinishing);
        assertEquals("1", PreferenceUtils.getShopId(context()));
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void registerAShopThatCanLogIn() {
        String mobile = "13900000301";
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tvRegister);
        Activity step1 = next(login);
        type(step1, R.id.etMobile, mobile);
        click(step1, R.id.tvGetCode);
        waitForToast("验证码已发送");
        // Picks a code sure to differ from the real one: if the server's code is "000000" it types
        // "111111", otherwise "000000".
        type(step1, R.id.etCode, "000000".equals(server.code(mobile, "register")) ? "111111" : "000000");
        click(step1, R.id.register);
        waitForToast("验证码不正确");
        // A rejected code must not open step 2.
        assertNull(shadowOf(step1).peekNextStartedActivity());
        type(step1, R.id.etCode, server.code(mobile, "register"));
        click(step1, R.id.register);
        // Step 2 opens only after the server's reply, so this waits for the start instead of
        // reading it right away.
        Activity step2 = nextWhenStarted(step1);
        assertTrue(step2 instanceof RegisterStep2Activity);

        // The submit button turning enabled marks the cities as loaded.
        waitFor("the cities", () -> step2.findViewById(R.id.submit).isEnabled());
        JSONArray cities = server.data().getJSONArray("cities");
        assertEquals(cities.size(), ((Spinner) step2.findViewById(R.id.city)).getAdapter().getCount());
        RecyclerView labels = step2.findViewById(R.id.recycleView);
        // The label list starts with the first city's labels, since the spinner starts on city 0.
        assertEquals(cities.getJSONObject(0).getJSONArray("labels").size(), labels.getAdapter().getItemCount());
        type(step2, R.id.etPassword, "pw0301");
        type(step2, R.id.etShopName, "测试门店");
        type(step2, R.id.etLinkman, "李四");
        type(step2, R.id.etAddress, "上海市测试路3号");
        label(step2, 1).performClick();
        // The picked-label text is each label name followed by four spaces, so one pick of "A"
        // reads "A    ".
        assertEquals(cities.getJSONObject(0).getJSONArray("labels").getJSONObject(1).getString("label_name") + "    ",
                text(step2, R.id.tvLabel));
        // another city and back: the picks are gone, and no box still shows one
        Spinner city = step2.findViewById(R.id.city);
        // Passing false skips the animation; the 100 ms idle lets the posted selection callback
        // run.
        city.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("", text(step2, R.id.tvLabel));
        city.setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("", text(step2, R.id.tvLabel));
        // Returning to the first city clears both the text and the checkbox in the bound row.
        assertFalse(label(step2, 1).isChecked());
        // Label 1 is picked again so the submitted shop carries exactly one label.
        label(step2, 1).performClick();
        click(step2, R.id.submit);
        Activity back = nextWhenStarted(step2);
        assertTrue(back instanceof LoginActivity);
        // The server's record must hold the name, the first city and only the label picked after
        // the city switch.
        JSONObject shop = shop(mobile);
        assertEquals("测试门店", shop.getString("name"));
        assertEquals(cities.getJSONObject(0).getString("city_id"), shop.getString("city_id"));
        assertEquals(Arrays.asList(cities.getJSONObject(0).getJSONArray("labels").getJSONObject(1).getString("label_id")),
                shop.getJSONArray("labels"));

        // The screen step 2 returned to is a fresh login screen, and the new account logs in
        // there.
        type(back, R.id.etAccount, mobile);
        type(back, R.id.etPassword, "pw0301");
        click(back, R.id.login);
        waitFor("the login", back::isFinishing);
        assertEquals(shop.getString("shop_id"), PreferenceUtils.getShopId(context()));
    }

    @Test
    public void findPasswordThenLogInWithIt() {
        String mobile = "13900000302";
        // The shop is added straight to the server's data, so only the reset flow is exercised.
        JSONObject shop = new JSONObject();
        shop.put("shop_id", "t1-fp");
        shop.put("mobile", mobile);
        shop.put("password", "old302");
        server.data().getJSONArray("shops").add(shop);

        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tvForgetPsw);
        Activity find = next(login);
        type(find, R.id.etMobile, mobile);
        click(find, R.id.tvGetCode);
        waitForToast("验证码已发送");
        String code = server.code(mobile, "retrieve");
        // The same trick as in registration guarantees a wrong code is typed first.
        type(find, R.id.etCode, "000000".equals(code) ? "111111" : "000000");
        type(find, R.id.etPassword, "new302");
        click(find, R.id.submit);
        waitForToast("验证码不正确");
        assertFalse(find.isFinishing());
        type(find, R.id.etCode, code);
        click(find, R.id.submit);
        waitFor("the reset", find::isFinishing);
        // The success toast appears as the reset screen finishes.
        assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast());

        // The first login screen stays open under the reset screen and is reused here.
        type(login, R.id.etAccount, mobile);
        type(login, R.id.etPassword, "old302");
        click(login, R.id.login);
        // Only the new password is accepted after the reset.
        waitForToast("账号或密码错误");
        type(login, R.id.etPassword, "new302");
        click(login, R.id.login);
        waitFor("the login", login::isFinishing);
        assertEquals("t1-fp", PreferenceUtils.getShopId(context()));
    }

    /** Both code screens refuse an empty or malformed number before asking the server. */
    @Test
    public void mobileNumberCheck() {
        // Both code screens share the same check, so each gets the same inputs.
        for (Class<? extends Activity> type : Arrays.asList(RegisterStep1Activity.class, FindPasswordActivity.class)) {
            Activity screen = start(type);
            click(screen, R.id.tvGetCode);
            assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
            // Rejected inputs: a number starting with 12, ten digits, twelve digits, and one with
            // a letter.
            for (String bad : new String[]{"12900000303", "1390000030", "139000003031", "1390000030a"}) {
                ShadowToast.reset();
                type(screen, R.id.etMobile, bad);
                click(screen, R.id.tvGetCode);
                assertEquals(bad, "手机号格式不正确", ShadowToast.getTextOfLatestToast());
                // The button stays enabled because no countdown starts for a rejected number.
                assertTrue(screen.findViewById(R.id.tvGetCode).isEnabled());
            }
        }
        // No code was ever made for the rejected number, so the local check stopped it before the
        // server.
        assertNull(server.code("12900000303", "register"));
        Activity find = start(FindPasswordActivity.class);
        // Prefixes 13, 14, 15, 17 and 18 pass the local check and reach the server, which answers
        // that the number is not registered.
        for (String good : new String[]{"13900000303", "14900000303", "15900000303", "17900000303", "18900000303"}) {
            ShadowToast.reset();
            type(find, R.id.etMobile, good);
            click(find, R.id.tvGetCode);
            waitForToast("该手机号未注册");
        }
    }

    @Test
    public void codeButtonCountsDown() {
        Activity step1 = start(RegisterStep1Activity.class);
        type(step1, R.id.etMobile, "13800138000");
        click(step1, R.id.tvGetCode);
        // An already registered number gets no code, so the button keeps its label and stays
        // enabled.
        waitForToast("该手机号已注册");
        assertEquals("获取验证码", text(step1, R.id.tvGetCode));
        assertTrue(step1.findViewById(R.id.tvGetCode).isEnabled());

        type(step1, R.id.etMobile, "13900000304");
        click(step1, R.id.tvGetCode);
        waitForToast("验证码已发送");
        // After a code is sent the button counts down from 60 seconds: one second of clock gives
        // 59s, 58 more give 1s, and the last second restores the label and enables the button.
        assertEquals("60s", text(step1, R.id.tvGetCode));
        assertFalse(step1.findViewById(R.id.tvGetCode).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", text(step1, R.id.tvGetCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("1s", text(step1, R.id.tvGetCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", text(step1, R.id.tvGetCode));
        assertTrue(step1.findViewById(R.id.tvGetCode).isEnabled());
    }

    /** At most four labels: a fifth is refused and unchecked; freeing one lets another in. */
    @Test
    public void registerTakesAtMostFourLabels() {
        // Tops the first city's labels up to six. If three are seeded, the added ids are t1-3,
        // t1-4 and t1-5.
        JSONArray cityLabels = server.data().getJSONArray("cities").getJSONObject(0).getJSONArray("labels");
        int seeded = cityLabels.size();
        for (int i = seeded; i < 6; i++) {
            JSONObject label = new JSONObject();
            label.put("label_id", "t1-" + i);
            // "利店" also stands inside the seeded "便利店", picked before it
            label.put("label_name", i == 3 ? "利店" : "标签" + i);
            cityLabels.add(label);
        }
        try {
            Activity step2 = start(RegisterStep2Activity.class);
            waitFor("the cities", () -> step2.findViewById(R.id.submit).isEnabled());
            StringBuilder picked = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                label(step2, i).performClick();
                picked.append(cityLabels.getJSONObject(i).getString("label_name")).append("    ");
            }
            assertEquals(picked.toString(), text(step2, R.id.tvLabel));
            label(step2, 4).performClick();
            assertEquals("最多只能选4个标签", ShadowToast.getTextOfLatestToast());
            assertFalse(label(step2, 4).isChecked());
            assertEquals(picked.toString(), text(step2, R.id.tvLabel));

            // Unpicking label 3 ("利店") must remove only that entry, not the same characters inside
            // "便利店". Picking label 4 then appends its name, so "A    B    便利店    利店    " becomes
            // "A    B    便利店    标签4    ".
            label(step2, 3).performClick();
            label(step2, 4).performClick();
            assertTrue(label(step2, 4).isChecked());
            String name3 = cityLabels.getJSONObject(3).getString("label_name") + "    ";
            assertEquals(picked.substring(0, picked.length() - name3.length()) + cityLabels.getJSONObject(4).getString("label_name") + "    ",
                    text(step2, R.id.tvLabel));
        } finally {
            while (cityLabels.size() > seeded) cityLabels.remove(seeded);
        }
    }

    private static Activity nextWhenStarted(Activity from) {
        // peekNextStartedActivity leaves the intent in place, so next can still take it
        // afterwards.
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    private static CheckBox label(Activity step2, int position) {
        RecyclerView list = step2.findViewById(R.id.recycleView);
        // Idling lets the list bind its rows; an unbound position has no view holder. Each row's
        // view is the CheckBox itself.
        shadowOf(Looper.getMainLooper()).idle();
        return (CheckBox) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static JSONObject shop(String mobile) {
        // Returns the first shop with this mobile from the server's live data, so changes made
        // through the app are visible.
        for (Object shop : server.data().getJSONArray("shops")) {
            if (mobile.equals(((JSONObject) shop).getString("mobile"))) return (JSONObject) shop;
        }
        throw new AssertionError("no shop " + mobile);
    }
}
