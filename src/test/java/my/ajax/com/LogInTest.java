/*
 * Covers logging in, registering and logging out from the drawer footer, the settings screen and a
 * log-in dialog, all against the in-process backend. Each test starts MainActivity and waits for
 * its first push-token save. A click that opens LogInActivity only records an intent, so the test
 * builds that activity from the intent itself. One click helper fills the name, email and password
 * fields by position in either the activity forms or the dialog. loggedIn checks a finished log-in
 * on both sides: the calls the backend counted and what Storage holds. The waits depend on those
 * server call counts growing in a fixed order.
 */
package my.ajax.com;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import my.ajax.com.activities.LogInActivity;
import my.ajax.com.activities.MainActivity;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.dialogs.CustomDialog;
import my.ajax.com.fragments.SettingsFragment;
import my.ajax.com.network.requests.LoginRequest;
import my.ajax.com.push.PushManager;
import my.ajax.com.utils.Storage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogInTest extends BackendTestCase {

    /**
     * The controller is kept so that tests can pause and resume MainActivity, as happens when they
     * return from LogInActivity.
     */
    ActivityController<MainActivity> main;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Startup sends one push token; waiting for it fixes the count at 1, so loggedIn can wait
        // for the second one.
        waitForCalls("save_push_token", 1);
        return main.get();
    }

    static View settings(MainActivity m) {
        ((NavigationView) m.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_instellingen, 0);
        // Idling commits the fragment transaction that the menu action started, so that
        // findFragmentById finds SettingsFragment.
        shadowOf(getMainLooper()).idle();
        return ((SettingsFragment) m.getSupportFragmentManager().findFragmentById(R.id.container)).getView();
    }

    static Intent started(Class<? extends Activity> type) {
        // Takes the next started intent and checks which activity it targets; taking it consumes
        // it, so each call reads a new intent.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static LogInActivity logIn(View button) {
        button.performClick();
        return Robolectric.buildActivity(LogInActivity.class, started(LogInActivity.class)).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id, String... fields) {
        // The fields are given in the order name, email, password; the activity and the register
        // fragment use the et_ ids.
        int[] ids = {R.id.et_username, R.id.et_email, R.id.et_password};
        if (root.findViewById(R.id.login_login_field) != null)
            ids = new int[]{R.id.login_login_field, R.id.login_email_field, R.id.login_password_field};
        // A null entry leaves that field as it is, and missing entries leave later fields
        // untouched; for example click(v, id, null, "x") changes only the email.
        for (int i = 0; i < fields.length; i++) if (fields[i] != null) ((TextView) root.findViewById(ids[i])).setText(fields[i]);
        root.findViewById(id).performClick();
    }

    static void toast(String expected) throws Exception {
        // The toast comes only after the backend answers, so this waits until the latest toast
        // text equals expected.
        idleUntil("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the push token and push settings sent after a log-in; checks them and the stored user. */
    void loggedIn(String name, String password, int sentBefore) throws Exception {
        // A log-in sends a second token save, after the one sent at startup, and one push-settings
        // save beyond the sentBefore saves already counted.
        waitForCalls("save_push_token", 2);
        waitForCalls("save_push_settings", sentBefore + 1);
        int id = server.user(name).get("id").getAsInt();
        // Credentials are stored as name then password.
        assertEquals(name + " " + password, String.join(" ", Storage.getCredentials(app())));
        assertEquals(id, Storage.getUserID(app()));
        String token = PushManager.getInstance(app()).getToken();
        // Index 1 is the token save made by the log-in, after the startup one at index 0.
        JsonObject t = server.calls("save_push_token").get(1);
        assertEquals(id, t.get("userId").getAsInt());
        assertEquals(token, t.get("token").getAsString());
        JsonObject s = server.calls("save_push_settings").get(sentBefore);
        assertEquals(token, s.get("token").getAsString());
        // Concatenates the four flags in a fixed order; "1110" means posts, reactions and likes
        // are on and statistics are off.
        assertEquals("1110", "" + s.get("showPost") + s.get("showReaction") + s.get("showLike") + s.get("showStatistics"));
    }

    @Test
    public void footerLogInThenFooterLogOut() throws Exception {
        MainActivity m = startMain();
        View root = m.getWindow().getDecorView();
        LogInActivity l = logIn(m.findViewById(R.id.footer_log_layout));
        click(l.getWindow().getDecorView(), R.id.btn_inloggen, "tester", null, "geheim1");
        loggedIn("tester", "geheim1", 0);
        assertTrue(l.isFinishing());
        assertEquals("Je bent ingelogd", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming makes MainActivity show the stored log-in state, as it would after
        // LogInActivity closes.
        main.pause().resume();
        assertEquals("Uitloggen", text(root, R.id.footer_log_txt));
        assertEquals("tester", text(root, R.id.footer_user_name));
        click(root, R.id.footer_log_layout);
        assertFalse(Storage.isCredentialsSaved(app()));
        assertEquals("Je bent uitgelogd", ShadowToast.getTextOfLatestToast());
        assertEquals("Inloggen", text(root, R.id.footer_log_txt));
        assertEquals(View.GONE, m.findViewById(R.id.footer_user_layout).getVisibility());
    }

    @Test
    public void settingsLogInRefusesEmptyAndWrongOffersForgotPasswordThenFollowsTheLogIn() throws Exception {
        MainActivity m = startMain();
        View s = settings(m);
        LogInActivity l = logIn(s.findViewById(R.id.settings_login_button));
        View v = l.getWindow().getDecorView();
        // No fields are filled, so the log-in is refused on the device and nothing is sent.
        click(v, R.id.btn_inloggen);
        assertEquals(l.getString(R.string.login_login_error), ShadowToast.getTextOfLatestToast());

        click(v, R.id.btn_inloggen, "tester", null, "fout");
        // Both buttons stay disabled while the wrong log-in is under way, and are enabled again
        // after the toast.
        assertFalse(v.findViewById(R.id.btn_inloggen).isEnabled() || v.findViewById(R.id.btn_registreren).isEnabled());
        toast("Onjuiste gebruikersnaam of wachtwoord");
        for (int id : new int[]{R.id.btn_inloggen, R.id.btn_registreren, R.id.btn_annuleren, R.id.txt_forgot_pass})
            assertTrue(v.findViewById(id).isEnabled());
        assertFalse(Storage.isCredentialsSaved(app()) || l.isFinishing());

        click(v, R.id.txt_forgot_pass);
        assertEquals("https://club-portal.example/wp-login.php?action=lostpassword",
                started(WebViewActivity.class).getStringExtra("WEB_URL"));

        int sent = server.calls("save_push_settings").size();
        // The name typed before is still in its field, so only the password changes.
        click(v, R.id.btn_inloggen, null, null, "geheim1");
        loggedIn("tester", "geheim1", sent);
        main.pause().resume(); // back from LogInActivity
        assertEquals("Uitloggen", text(s, R.id.settings_login_button));
        assertTrue(((CompoundButton) s.findViewById(R.id.react_push_switch)).isChecked()
                && ((CompoundButton) s.findViewById(R.id.like_push_switch)).isChecked());
        // Moves the looper clock a second forward so that a delayed task runs; that task's
        // settings save, the second after log-in, must have showLike set to 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForCalls("save_push_settings", sent + 2);
        assertEquals(1, server.calls("save_push_settings").get(sent + 1).get("showLike").getAsInt());
        assertEquals("[true, true, true, false]", Arrays.toString(Storage.getPushesStates(app())));
    }

    @Test
    public void registerRefusesEmptyBadEmailShortPasswordAndNoNetwork() throws Exception {
        LogInActivity l = logIn(startMain().findViewById(R.id.footer_log_layout));
        click(l.getWindow().getDecorView(), R.id.btn_registreren);
        shadowOf(getMainLooper()).idle();
        View v = l.getSupportFragmentManager().findFragmentById(R.id.layout_main).getView();
        // The email is left empty, so the form counts as incomplete.
        click(v, R.id.btn_register_registreren, "nieuw", null, "abcdef");
        assertEquals(l.getString(R.string.txt_error_form_empty), ShadowToast.getTextOfLatestToast());
        // Only the email is set; a malformed address is refused and its field is cleared.
        click(v, R.id.btn_register_registreren, null, "geen-adres");
        assertEquals(l.getString(R.string.txt_error_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(v, R.id.et_email));
        // A four-character password is one below the minimum of five, so it is refused and
        // cleared.
        click(v, R.id.btn_register_registreren, null, "nieuw@example.org", "abcd");
        assertEquals("Het wachtwoord moet minimaal zoveel tekens hebben: 5", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(v, R.id.et_password));
        // With no active network, a valid five-character password is refused before any register
        // call is made, and the button stays enabled.
        shadowOf((ConnectivityManager) l.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(v, R.id.btn_register_registreren, null, null, "abcde");
        assertEquals("Error: Geen internetverbinding", ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls("register").isEmpty() && v.findViewById(R.id.btn_register_registreren).isEnabled());
    }

    @Test
    public void registerShowsTakenNameThenRegistersAndLogsIn() throws Exception {
        LogInActivity l = logIn(startMain().findViewById(R.id.footer_log_layout));
        click(l.getWindow().getDecorView(), R.id.btn_registreren);
        shadowOf(getMainLooper()).idle();
        View v = l.getSupportFragmentManager().findFragmentById(R.id.layout_main).getView();
        // The backend reports this name as taken, and the button is disabled until the answer
        // comes.
        click(v, R.id.btn_register_registreren, "jansen", "nieuw@example.org", "abcdef");
        assertFalse(v.findViewById(R.id.btn_register_registreren).isEnabled());
        toast("Gebruikersnaam is al in gebruik");
        assertTrue(v.findViewById(R.id.btn_register_registreren).isEnabled() && !l.isFinishing());

        // Only the name changes; the email and password typed before stay for this attempt.
        click(v, R.id.btn_register_registreren, "nieuw");
        loggedIn("nieuw", "abcdef", 0);
        assertEquals("nieuw@example.org", server.user("nieuw").get("email").getAsString());
        assertTrue(l.isFinishing());
        assertEquals("Je bent ingelogd", ShadowToast.getTextOfLatestToast());
    }

    static CustomDialog logDialog(MainActivity m) {
        // newInstance is called on a throwaway instance, and the dialog it returns is the one
        // shown; the idle that follows commits it.
        CustomDialog d = new CustomDialog().newInstance("DIALOG_LOG");
        d.show(m.getSupportFragmentManager(), CustomDialog.TAG);
        shadowOf(getMainLooper()).idle();
        return d;
    }

    @Test
    public void dialogLogsIn() throws Exception {
        MainActivity m = startMain();
        CustomDialog d = logDialog(m);
        View v = d.getView();
        click(v, R.id.login_login_btn);
        assertEquals(m.getString(R.string.login_login_error), ShadowToast.getTextOfLatestToast());
        click(v, R.id.login_login_btn, "tester", null, "geheim1");
        loggedIn("tester", "geheim1", 0);
        assertEquals("U bent ingelogd", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isAdded());
    }

    @Test
    public void aLogInAnswerWithANullErrorIsASuccess() {
        // The answer's error field is a JSON null, which must not be read as a failure.
        final NetworkResponse answer = new NetworkResponse("{\"id\":\"1\",\"result\":{\"userId\":7},\"error\":null}".getBytes());
        // The instance initializer of an anonymous subclass can call the protected
        // parseNetworkResponse, and expects userId 7 as the result.
        new LoginRequest("tester", "geheim1", null, null) {
            { assertEquals(Integer.valueOf(7), parseNetworkResponse(answer).result); }
        };
    }

    @Test
    public void dialogOffersForgotPasswordAndRegistersInTwoSteps() throws Exception {
        MainActivity m = startMain();
        CustomDialog d = logDialog(m);
        View v = d.getView();
        click(v, R.id.login_forgotpassword_btn);
        assertEquals("http://forum.example/wp-login.php?action=lostpassword",
                started(WebViewActivity.class).getStringExtra("WEB_URL"));

        // The first click with name and password only reveals the email field and hides the log-in
        // button; nothing is registered yet.
        click(v, R.id.login_registration_btn, "nieuw", null, "abcdef");
        assertEquals(View.VISIBLE, v.findViewById(R.id.login_email_field).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.login_login_btn).getVisibility());
        // A second click with the email still empty is refused, and no register call reaches the
        // server.
        click(v, R.id.login_registration_btn);
        assertEquals(m.getString(R.string.login_registration_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls("register").isEmpty());

        // Filling in the email lets the second step register and then log in.
        click(v, R.id.login_registration_btn, null, "nieuw@example.org");
        loggedIn("nieuw", "abcdef", 0);
        assertFalse(d.isAdded());
    }

    @Test
    public void dialogRegisterWithATakenNameSaysSoAndStaysOpen() throws Exception {
        MainActivity m = startMain();
        CustomDialog d = logDialog(m);
        View v = d.getView();
        // The first click switches the dialog to registration mode; the next click fills all three
        // fields and registers.
        click(v, R.id.login_registration_btn);
        click(v, R.id.login_registration_btn, "jansen", "nieuw@example.org", "abcdef");
        waitForCalls("register", 1);
        toast("Gebruikersnaam is al in gebruik");
        assertTrue(d.isAdded());
        assertFalse(Storage.isCredentialsSaved(app()));

        click(v, R.id.login_registration_btn, "nieuw");
        loggedIn("nieuw", "abcdef", 0);
        assertFalse(d.isAdded());
    }

    @Test
    public void settingsLogOutAndDrawerFooterFollowTheState() throws Exception {
        // Credentials are stored before MainActivity starts, so the app starts in the logged-in
        // state.
        Storage.saveCredentials(app(), "tester", "geheim1");
        MainActivity m = startMain();
        assertEquals("Uitloggen", text(m.getWindow().getDecorView(), R.id.footer_log_txt));
        View s = settings(m);
        assertEquals("tester", text(s, R.id.settings_username));
        assertTrue(s.findViewById(R.id.react_push_switch).isEnabled() && s.findViewById(R.id.like_push_switch).isEnabled());

        click(s, R.id.settings_login_button);
        assertFalse(Storage.isCredentialsSaved(m));
        assertEquals("Inloggen", text(s, R.id.settings_login_button));
        assertEquals(View.GONE, s.findViewById(R.id.settings_logged_view).getVisibility());
        for (int id : new int[]{R.id.react_push_switch, R.id.like_push_switch})
            assertFalse(s.findViewById(id).isEnabled() || ((CompoundButton) s.findViewById(id)).isChecked());
        ((DrawerLayout) m.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        assertEquals("Inloggen", text(m.getWindow().getDecorView(), R.id.footer_log_txt));
    }
}
