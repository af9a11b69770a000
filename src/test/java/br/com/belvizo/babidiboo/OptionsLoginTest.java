/*
 * Drives the main screen under Robolectric to check the options page, the parental number
 * challenge, email and Facebook login, registration and sign-out. Each test starts MainActivity
 * through Host, opens the options fragment with the config button and then works on the pages of
 * its pager. After each tap the helpers settle the main looper so that fragments and dialogs exist
 * before they are looked up. The fields home, main and options are shared by the helpers within
 * one test, so main() must run first (openOptions runs it lazily) and openLogin depends on
 * openOptions having set options. Dialog text is read from the latest alert dialog, which is then
 * reset so the next read cannot see a stale one.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridLayout;
import android.widget.Switch;
import android.widget.TextView;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.activities.OnboardActivity;
import br.com.belvizo.babidiboo.fragments.OptionsContainerFragment;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.session.SubscriptionManager;

import com.facebook.FacebookActivity;
import com.google.firebase.auth.FirebaseAuth;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the options screen, the parental challenge, login, registration and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class OptionsLoginTest {

    /**
     * Account the login and subscriber tests create in FirebaseAuth before they sign in with it.
     */
    private static final String MAIL = "mae@example.com", PASS = "segredo1";
    /**
     * Kept so a test can recreate the activity as a rotation would; recreate builds a new
     * instance, so main must be read again from it afterwards.
     */
    private ActivityController<MainActivity> home;
    private MainActivity main;
    /**
     * Set by openOptions from the "options" tag and read later for the pager position.
     */
    private OptionsContainerFragment options;

    @Test
    public void optionsActBehindTheChallengeAndCloseResumesTheVideo() {
        // main() starts the screen and returns it, and playback must already be running, so the
        // check after opening options proves that opening them pauses it.
        assertTrue(main().playbackController.isPlaying());
        View page = openOptions();
        assertFalse(main.playbackController.isPlaying());
        // With nobody signed in, the sign-out and restore entries are hidden.
        assertEquals(View.GONE, page.findViewById(R.id.opSair).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.opRestore).getVisibility());
        // The game entry acts without the challenge: it stores useGames as false at once, and the
        // director's list then holds only entries of type "video".
        page.findViewById(R.id.opGame).performClick();
        assertFalse(Host.prefs().getBoolean("useGames", true));
        for (Video video : main.director.getVideos()) assertEquals("video", video.getType());
        page.findViewById(R.id.opShare).performClick();
        // A wrong answer closes the challenge without running the action, so the dialog fragment
        // is gone and no activity was started.
        answer(false);
        assertNull(main.getFragmentManager().findFragmentByTag("parentalControl"));
        assertNull(started());
        page.findViewById(R.id.opShare).performClick();
        answer(true);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The whole shared text is compared, so it must be the formatted resource built from the
        // app name and the store listing address.
        assertEquals(main.getString(R.string.share_text, main.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=br.com.belvizo.babidiboo"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        page.findViewById(R.id.opHelp).performClick();
        answer(true);
        Intent link = started();
        assertEquals(Uri.parse("http://www.studio.example/suporte/"), link.getData());
        // The help page must open as a custom tab, which the test detects by the session extra on
        // the started intent.
        assertTrue(link.hasExtra("android.support.customtabs.extra.SESSION"));
        main.findViewById(R.id.close).performClick();
        // Closing takes effect after posted work; the settle lets it finish before playback is
        // checked again.
        Host.settle(250);
        assertTrue(main.playbackController.isPlaying());
        // Reopening options builds the page again, and the switch must show the stored false
        // rather than its layout default.
        assertFalse(((Switch) openOptions().findViewById(R.id.gameSwitch)).isChecked());
    }

    @Test
    public void theParentalChallengeComesBackAfterARotation() {
        // Only opens the challenge and leaves it unanswered, so the recreate below happens while
        // the dialog is showing.
        openOptions().findViewById(R.id.opShare).performClick();
        Host.settle(250);
        home.recreate();
        main = home.get();
        // answer looks up "parentalControl" in the new instance, so the test can only pass if the
        // fragment manager restored the dialog after recreate.
        answer(true);
        assertNull(main.getFragmentManager().findFragmentByTag("parentalControl"));
    }

    @Test
    public void subscriberSeesStatusAndSignsOutToOnboarding() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(MAIL, PASS);
        // A signed-in user plus an active subscription is what makes the account block show the
        // address and the status.
        Host.subscribe();
        View page = openOptions();
        assertEquals(MAIL, text(page, R.id.subEmail));
        assertEquals(View.GONE, page.findViewById(R.id.opLogin).getVisibility());
        // The status embeds the next payment date of that product, formatted in the default
        // locale's short date style, so the expected text follows the JVM locale.
        assertEquals(main.getString(R.string.validoate, DateFormat.getDateInstance(DateFormat.SHORT).format(SubscriptionManager
                .getInstance().getSubscription("br.com.belvizo.babidiboo.sub.30.2").getNextPaymentDate())), text(page, R.id.subStatus));
        // Signing out must clear both the Firebase user and the subscription state.
        page.findViewById(R.id.opSair).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(SubscriptionManager.getInstance().hasActiveSubscription());
        // the free TV channel holds only its own videos again
        for (Channel channel : ChannelList.getInstance().getOtherChannels()) {
            for (Video video : channel.getVideos()) assertFalse(ChannelList.getInstance().videos.contains(video));
        }
        // After sign-out the app starts OnboardActivity, and its pager must open on page index 2.
        assertEquals(2, Host.startNext(OnboardActivity.class).get().pager.getCurrentItem());
    }

    @Test
    public void loginReportsErrorsOpensHomeAndLinksAPendingFacebookAccount() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(MAIL, PASS);
        auth.signOut();
        View login = openLogin();
        login.findViewById(R.id.loginBtn).performClick();
        // An empty email is rejected with a dialog, both for login and for the password reset.
        assertEquals("Digite seu email.", submit(login, R.id.loginEmailBtn, R.id.loginEmailField, ""));
        assertEquals("Digite seu email.", submit(login, R.id.forgetPasswordBtn, R.id.loginEmailField, ""));
        // With an address filled in, the reset goes out and the message repeats that address; the
        // email field keeps it for the password submits that follow.
        assertEquals("Um email foi enviado para " + MAIL + " com instruções para redefinição de senha.",
                submit(login, R.id.forgetPasswordBtn, R.id.loginEmailField, MAIL));
        // submit only changes the password field, so the address typed for the reset is still in
        // place.
        assertEquals("Digite sua senha.", submit(login, R.id.loginEmailBtn, R.id.loginPassword, ""));
        // A wrong password shows FirebaseAuth's own error text unchanged.
        assertEquals("The password is invalid or the user does not have a password.",
                submit(login, R.id.loginEmailBtn, R.id.loginPassword, "errada"));
        // On success no dialog is expected; assertHome checks that MainActivity was started and
        // that the user is signed in.
        submit(login, R.id.loginEmailBtn, R.id.loginPassword, PASS);
        assertHome(MAIL);
        auth.signOut();
        // Backing out of the Facebook screen shows no dialog and must hide the loading indicator
        // again.
        assertNull(facebook(login, null));
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        // A Facebook account whose e-mail already belongs to an email account is refused with a
        // message, and nobody stays signed in.
        assertTrue(facebook(login, MAIL).startsWith("Já existe uma conta de e-mail"));
        assertNull(auth.getCurrentUser());
        // Signing in by password after that refusal still opens home with the same user.
        submit(login, R.id.loginEmailBtn, R.id.loginPassword, PASS);
        assertHome(MAIL);
        auth.signOut();
        // The second Facebook login with the same e-mail now succeeds without a dialog and ends on
        // home signed in as that user.
        assertNull(facebook(login, MAIL));
        assertHome(MAIL);
    }

    @Test
    public void registrationChecksAgeAndAccountThenBackLeadsOut() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(MAIL, PASS);
        FirebaseAuth.getInstance().signOut();
        View login = openLogin();
        login.findViewById(R.id.registerButton).performClick();
        // Only the year changes between the two picks; the helper fixes month and day.
        pickBirthday(login, 2015);
        // The chosen date is shown as day, month and four-digit year, each separated by a slash.
        assertEquals("03/06/2015", text(login, R.id.birthday_input_field));
        // A child's birth year gives the adult-only toast and returns to the login menu.
        login.findViewById(R.id.check_age_button).performClick();
        assertEquals(main.getString(R.string.adult_only_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.menuField).getVisibility());
        login.findViewById(R.id.registerButton).performClick();
        pickBirthday(login, 1980);
        login.findViewById(R.id.check_age_button).performClick();
        // An adult's year opens the registration fields.
        assertEquals(View.VISIBLE, login.findViewById(R.id.registerFields).getVisibility());
        ((TextView) login.findViewById(R.id.registerEmail)).setText(MAIL);
        // Registering an address FirebaseAuth already holds fails with this message.
        assertEquals("Já existe uma conta associada a esse e-mail.", submit(login, R.id.registerEmailBtn, R.id.registerPassword, PASS));
        ((TextView) login.findViewById(R.id.registerEmail)).setText("pai@example.com");
        // Five characters are rejected; the six-character password on the next step is accepted
        // and signs the new user in.
        assertEquals("A senha deve ter no mínimo 6 caracteres", submit(login, R.id.registerEmailBtn, R.id.registerPassword, "12345"));
        submit(login, R.id.registerEmailBtn, R.id.registerPassword, "123456");
        assertHome("pai@example.com");
        // registerBack returns to the menu, and btnBack then leaves the login page, so the options
        // pager is back on page 0.
        login.findViewById(R.id.registerBack).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.menuField).getVisibility());
        login.findViewById(R.id.btnBack).performClick();
        assertEquals(0, options.pager.getCurrentItem());
    }

    private MainActivity main() {
        // commit writes synchronously, so the flag is stored before the activity starts and reads
        // it.
        Host.prefs().edit().putBoolean("didShowedTutorial", true).commit();
        // Sets both fields, so later helpers and recreate work on the same controller and
        // instance.
        return main = (home = Host.startHome(MainActivity.class)).get();
    }

    private View openOptions() {
        // Starts the screen lazily, so a test may call Host setup such as subscribe first and then
        // go straight to options.
        if (main == null) main();
        main.findViewById(R.id.config).performClick();
        Host.settle(250);
        // The settle before this lookup is needed because the fragment is added by a transaction
        // that runs later.
        options = (OptionsContainerFragment) main.getSupportFragmentManager().findFragmentByTag("options");
        // The first child of the pager is the main options page.
        return options.pager.getChildAt(0);
    }

    private View openLogin() {
        // The login entry sits behind the challenge; a right answer moves the pager to page 2, and
        // the third child fragment's view is the login page.
        openOptions().findViewById(R.id.opLogin).performClick();
        answer(true);
        assertEquals(2, options.pager.getCurrentItem());
        return options.getChildFragmentManager().getFragments().get(2).getView();
    }

    /** Taps the buttons of the three numbers shown; a wrong answer swaps the third for another. */
    private void answer(boolean right) {
        Host.settle(250);
        View dialog = main.getFragmentManager().findFragmentByTag("parentalControl").getView();
        // Each shown label is looked up in parental_numbers, and its index is used as the position
        // of its button in the grid.
        List<String> numbers = Arrays.asList(main.getResources().getStringArray(R.array.parental_numbers));
        Set<Integer> shown = new HashSet<>();
        for (int id : new int[] {R.id.firstNumber, R.id.secondNumber, R.id.thirdNumber}) shown.add(numbers.indexOf(text(dialog, id)));
        // The three labels must differ; a repeated label would shrink the set and fail here.
        assertEquals(3, shown.size());
        GridLayout grid = dialog.findViewById(R.id.parentalButtons);
        int taps = 0;
        // A right answer taps all three shown buttons; a wrong one taps only two of them.
        for (int i : shown) if (taps++ < (right ? 3 : 2)) grid.getChildAt(i).performClick();
        // Runs only for a wrong answer: it taps the lowest grid index that was not shown, which
        // completes three taps with one wrong button.
        for (int i = 0; !right; i++) {
            if (!shown.contains(i)) {
                grid.getChildAt(i).performClick();
                break;
            }
        }
        Host.settle(250);
    }

    /** Fills the field, taps the button and returns the message shown, if any. */
    private String submit(View root, int button, int field, String value) {
        ((TextView) root.findViewById(field)).setText(value);
        // Clicking runs the button's check at once; shown then settles so the dialog it opens can
        // be read.
        root.findViewById(button).performClick();
        return shown();
    }

    private String shown() {
        Host.settle(250);
        // The latest alert dialog is read and the record reset, so the next call returns null
        // unless a new dialog opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        // Title and message are joined, so callers compare one string whichever part holds the
        // text.
        return dialog == null ? null : "" + shadowOf(dialog).getTitle() + shadowOf(dialog).getMessage();
    }

    private void pickBirthday(View login, int year) {
        login.findViewById(R.id.birthday_input_field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, so 5 is the sixth month; the day is fixed at 3.
        picker.updateDate(year, 5, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(250);
    }

    /** The Facebook login screen the app started takes the account's e-mail and returns OK; without one the user backs out. */
    private String facebook(View login, String mail) {
        login.findViewById(R.id.loginFacebook).performClick();
        // The request is kept so the Facebook screen's result can be delivered back to the
        // activity later.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // started() consumes the started intent, and that intent builds the Facebook screen so it
        // gets the same extras.
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, started()).setup().get();
        if (mail == null) {
            // Backing out leaves the screen with a cancelled result.
            screen.onBackPressed();
        } else {
            ((TextView) screen.findViewById(android.R.id.edit)).setText(mail);
            screen.findViewById(android.R.id.button1).performClick();
        }
        // Delivers the screen's result code and data to main, as the system would on return.
        shadowOf(main).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shown();
    }

    private static Intent started() {
        // Takes the next started activity from the application's queue, consuming it, or null when
        // there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertHome(String mail) {
        // The home screen is confirmed by the class of the next started activity, so any earlier
        // unconsumed intent would fail this check.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(mail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
