package com.fenteno.androidapp.dialogs;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.views.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** View and edit the profile, change the password (from the own profile: avatar and the action bar's gear). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class ProfileDialogTest {

    @Test
    public void anEditedProfileIsStoredAndShown() {
        // A new account: no birthday, which the editor then sends as it stands.
        Probe.signInNew("editor");
        MainActivity main = Probe.openLibrary();
        main.findViewById(R.id.iconOption).performClick();
        CustomDialog edit = (CustomDialog) Probe.dialog();
        ((EditText) edit.findViewById(R.id.editProfileName)).setText("Eve");
        ((EditText) edit.findViewById(R.id.editSurname)).setText("Stone");
        ((EditText) edit.findViewById(R.id.editDesc)).setText("Reads on trains.");
        ((EditText) edit.findViewById(R.id.editWeb)).setText("https://eve.example.org");
        edit.findViewById(R.id.btnWoman).performClick();
        edit.findViewById(R.id.btnOk).performClick();

        waitUntil(() -> "Eve".equals(app().getMyUser().getName()));
        String stored = Probe.get("/user/" + app().getMyUser().getId() + ".json");
        assertTrue(stored, stored.contains("\"name\":\"Eve\",\"surname\":\"Stone\"") && stored.contains("\"gender\":\"female\"")
                && stored.contains("\"description\":\"Reads on trains.\""));
        // The profile header shows the new name; the avatar opens the profile view, its web address the browser.
        waitUntil(() -> texts(main.findViewById(R.id.content_frame)).contains("Eve"));
        main.findViewById(R.id.imagenPerfil).performClick();
        assertTrue(Probe.dialogText().contains("Eve\nStone"));
        Probe.dialog().findViewById(R.id.editWeb).performClick();
        Intent web = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals("https://eve.example.org", web.getDataString());
    }

    /** Fills the password dialog, opened from the profile editor, and sends it. */
    static void changePassword(MainActivity main, String current, String fresh, String again) {
        main.findViewById(R.id.iconOption).performClick();
        Probe.dialog().findViewById(R.id.btnEditPass).performClick();
        CustomDialog pass = (CustomDialog) Probe.dialog();
        ((EditText) pass.findViewById(R.id.editCurrentPassword)).setText(current);
        ((EditText) pass.findViewById(R.id.editNewPassword)).setText(fresh);
        ((EditText) pass.findViewById(R.id.editConfirmNewPassword)).setText(again);
        pass.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheRightOne() {
        String email = "changer" + System.nanoTime() + "@example.org";
        Probe.signInAs(email, "changer-secret");
        MainActivity main = Probe.openLibrary();

        // The two new ones must match; the dialog stays.
        changePassword(main, "changer-secret", "new-secret-1", "new-secret-2");
        assertTrue(Probe.notes(main, R.string.error_passMustBeSame));
        assertTrue(Probe.dialog().isShowing());
        // A wrong current password: the backend refuses.
        changePassword(main, "wrong-secret", "new-secret-1", "new-secret-1");
        waitUntil(() -> Probe.screen(main).contains("THE CURRENT PASSWORD IS WRONG"));
        assertTrue(signs(email, "changer-secret"));

        changePassword(main, "changer-secret", "new-secret-1", "new-secret-1");
        waitUntil(() -> Probe.notes(main, R.string.info_pass_changed));
        assertTrue(signs(email, "new-secret-1"));
        assertFalse(signs(email, "changer-secret"));
    }

    /** Whether the backend signs the user in with this password. */
    static boolean signs(String email, String password) {
        return Probe.http("POST", com.fenteno.androidapp.utils.Constants.getBaseUrl() + "/sign_in_up.json",
                "user[email]=" + email + "&user[password]=" + password).contains("\"status\":200");
    }
}
