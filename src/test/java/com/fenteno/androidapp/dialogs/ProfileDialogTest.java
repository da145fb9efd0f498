package com.fenteno.androidapp.dialogs;

import static com.fenteno.androidapp.AppTestSupport.app;
import static com.fenteno.androidapp.AppTestSupport.texts;
import static com.fenteno.androidapp.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fenteno.androidapp.AppTestSupport;
import com.fenteno.androidapp.Probe;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.views.CustomDialog;
import com.github.johnpersano.supertoasts.SuperActivityToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** J48 view and edit the profile, change the password (from the own profile: avatar and the action bar's gear). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-normal")
public class ProfileDialogTest {

    @Test
    public void theAvatarShowsTheProfile() {
        Probe.signInAna();
        MainActivity main = Probe.openLibrary();
        main.findViewById(R.id.imagenPerfil).performClick();
        String shown = Probe.dialogText();
        assertTrue(shown, shown.contains("ana\n"));
        assertTrue(shown, shown.contains("Ana\nRuiz\nana\nana@example.org"));
        // No web address: its row is hidden.
        assertEquals(View.GONE, Probe.dialog().findViewById(R.id.layoutweb).getVisibility());
    }

    @Test
    public void anEditedProfileIsStoredAndShown() {
        // A new account: no birthday, which the editor then sends as it stands.
        Probe.signInAs("editor" + System.nanoTime() + "@example.org", "editor-secret");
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
        assertTrue(stored, stored.contains("\"name\":\"Eve\",\"surname\":\"Stone\""));
        assertTrue(stored, stored.contains("\"description\":\"Reads on trains.\""));
        assertTrue(stored, stored.contains("\"gender\":\"female\""));
        // The profile header shows the new name; the profile view opens the web address.
        waitUntil(() -> texts(main.findViewById(R.id.content_frame)).contains("Eve"));
        main.findViewById(R.id.imagenPerfil).performClick();
        Probe.dialog().findViewById(R.id.editWeb).performClick();
        Intent web = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals("https://eve.example.org", web.getDataString());
    }

    @Test
    public void thePasswordIsChangedOnlyWithTheRightOne() {
        String email = "changer" + System.nanoTime() + "@example.org";
        Probe.signInAs(email, "changer-secret");
        MainActivity main = Probe.openLibrary();
        main.findViewById(R.id.iconOption).performClick();
        Probe.dialog().findViewById(R.id.btnEditPass).performClick();
        CustomDialog pass = (CustomDialog) Probe.dialog();
        EditText current = pass.findViewById(R.id.editCurrentPassword);
        EditText fresh = pass.findViewById(R.id.editNewPassword);
        EditText again = pass.findViewById(R.id.editConfirmNewPassword);

        // The two new ones must match; the dialog stays.
        current.setText("changer-secret");
        fresh.setText("new-secret-1");
        again.setText("new-secret-2");
        pass.findViewById(R.id.btnOk).performClick();
        assertTrue(Probe.screen(main).contains(main.getString(R.string.error_passMustBeSame).toUpperCase()));
        assertTrue(pass.isShowing());

        // A wrong current password: the backend refuses.
        current.setText("wrong-secret");
        again.setText("new-secret-1");
        pass.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.screen(main).contains("THE CURRENT PASSWORD IS WRONG"));
        assertTrue(signs(email, "changer-secret"));

        SuperActivityToast.cancelAllSuperActivityToasts();
        main.findViewById(R.id.iconOption).performClick();
        Probe.dialog().findViewById(R.id.btnEditPass).performClick();
        pass = (CustomDialog) Probe.dialog();
        ((EditText) pass.findViewById(R.id.editCurrentPassword)).setText("changer-secret");
        ((EditText) pass.findViewById(R.id.editNewPassword)).setText("new-secret-1");
        ((EditText) pass.findViewById(R.id.editConfirmNewPassword)).setText("new-secret-1");
        pass.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> Probe.screen(main).contains(main.getString(R.string.info_pass_changed).toUpperCase()));
        assertTrue(signs(email, "new-secret-1"));
        assertFalse(signs(email, "changer-secret"));
    }

    /** Whether the backend signs the user in with this password. */
    static boolean signs(String email, String password) {
        return Probe.http("POST", com.fenteno.androidapp.utils.Constants.getBaseUrl() + "/sign_in_up.json",
                "user[email]=" + email + "&user[password]=" + password).contains("\"status\":200");
    }
}
