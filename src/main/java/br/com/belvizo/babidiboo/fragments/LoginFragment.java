/*
 * Runs the sign-in screen. A menu section switches to either an email login panel or, after a
 * birthdate check, an email registration panel, and all of these live in one inflated layout whose
 * sections are shown or hidden by visibility. Email login, registration and password reset call
 * FirebaseAuth directly. Facebook login first gets a Facebook access token, through the normal
 * flow on phones or the device-code flow on TV, and then exchanges it for a Firebase credential.
 * If Firebase rejects that credential because the email already belongs to another provider, the
 * credential waits in pendingCredential and is linked after the next successful email login. Every
 * success replaces the task with the home activity, and every failure goes through showError,
 * which also hides the shared loading view.
 */
package br.com.belvizo.babidiboo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.model.AgeVerifier;
import br.com.belvizo.babidiboo.session.SubscriptionStore;
import br.com.belvizo.babidiboo.support.AnalyticsEvents;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.DeviceLoginManager;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Tela de login e registro
 */
public class LoginFragment extends Fragment {

    /**
     * Obtained in onCreate, which runs before onCreateView, so every click handler wired there can
     * use it.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Replaced by a fresh instance each time a Facebook flow starts; onActivityResult forwards
     * activity results to it, so it is null until the first Facebook attempt.
     */
    private CallbackManager callbackManager;
    /**
     * Null unless a Facebook sign-in collided with an existing email account. loginWithEmail reads
     * it to choose between going home and linking. Nothing shown here resets it, so once set every
     * later successful email login in this fragment tries the link.
     */
    private AuthCredential pendingCredential;

    // controle de idade para o registro
    private View parentalBirthdateView;
    private TextView birthdayField;
    private TextView checkAgeButton;
    private View registerFieldsView;
    /**
     * Created per view in onCreateView. Its verifyAge takes a pass callback and a fail callback,
     * both wired on the check-age button.
     */
    private AgeVerifier ageChecker;

    /**
     * Belongs to the host activity's layout, not this fragment's, so it is looked up through
     * getActivity(). It is shown before network work and hidden by showError or the Facebook
     * cancel callbacks. Success paths leave it visible because the activity is replaced.
     */
    public View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_login_register, container, false);

        ageChecker = new AgeVerifier();

        view.findViewById(R.id.loginBtn).setOnClickListener(v -> showLoginFields());
        // On TV the buttons get TV backgrounds and the login button takes initial focus, so D-pad
        // navigation has a starting point. The register back button is hidden there.
        if (ZUApplication.isTelevision) {
            view.findViewById(R.id.loginBtn).setBackgroundResource(R.drawable.on_btn_light_blue_tv);
            view.findViewById(R.id.loginBtn).requestFocus();
            view.findViewById(R.id.registerButton).setBackgroundResource(R.drawable.on_btn_green_tv);
            view.findViewById(R.id.loginFacebook).setBackgroundResource(R.drawable.on_btn_facebook_tv);
            view.findViewById(R.id.registerFacebookBtn).setBackgroundResource(R.drawable.on_btn_facebook_tv);
            view.findViewById(R.id.registerBack).setVisibility(View.INVISIBLE);

            view.findViewById(R.id.loginEmailBtn).setBackgroundResource(R.drawable.on_btn_green_tv);
            view.findViewById(R.id.registerEmailBtn).setBackgroundResource(R.drawable.on_btn_green_tv);
        }
        view.findViewById(R.id.registerButton).setOnClickListener(v -> showRegisterFields());
        // Both Facebook buttons, on the menu and on the register panel, go through
        // startFacebookLogin, which picks the phone or TV flow.
        view.findViewById(R.id.loginFacebook).setOnClickListener(v -> startFacebookLogin());

        ((EditText) view.findViewById(R.id.loginPassword)).setOnEditorActionListener(createEditorActionListener());

        // Password reset reads the login panel's email field, not the register one.
        view.findViewById(R.id.forgetPasswordBtn).setOnClickListener(v -> sendPasswordReset());

        view.findViewById(R.id.loginEmailBtn).setOnClickListener(v -> loginWithEmail());

        // Both back buttons share goBack, which either returns to the menu or leaves this tab when
        // the menu is already showing.
        view.findViewById(R.id.registerBack).setOnClickListener(v -> goBack());
        view.findViewById(R.id.registerFacebookBtn).setOnClickListener(v -> startFacebookLogin());
        view.findViewById(R.id.btnBack).setOnClickListener(v -> goBack());

        ((EditText) view.findViewById(R.id.registerPassword)).setOnEditorActionListener(createEditorActionListener());
        view.findViewById(R.id.registerEmailBtn).setOnClickListener(v -> registerWithEmail());

        // These views are kept in fields because the age-check callbacks and the date picker
        // callback use them after creation.
        parentalBirthdateView = view.findViewById(R.id.parentalBirthdate);
        registerFieldsView = view.findViewById(R.id.registerFields);
        birthdayField = view.findViewById(R.id.birthday_input_field);
        checkAgeButton = view.findViewById(R.id.check_age_button);
        // On pass, the birthdate panel is swapped for the registration fields. On fail, every
        // panel is reset to the menu, the keyboard is closed and an adults-only toast is shown.
        checkAgeButton.setOnClickListener(v ->
            ageChecker.verifyAge(
                    () -> {
                        parentalBirthdateView.setVisibility(View.GONE);
                        registerFieldsView.setVisibility(View.VISIBLE);
                    },
                    () -> {
                        // Runs later as a callback, so it looks views up again through getView()
                        // instead of the local view.
                        getView().findViewById(R.id.loginFields).setVisibility(View.GONE);
                        getView().findViewById(R.id.registerFields).setVisibility(View.GONE);
                        getView().findViewById(R.id.parentalBirthdate).setVisibility(View.GONE);
                        getView().findViewById(R.id.menuField).setVisibility(View.VISIBLE);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // The check button's window token is enough to close the keyboard opened
                        // by the birthdate panel.
                        imm.hideSoftInputFromWindow(checkAgeButton.getWindowToken(), 0);
                        Toast.makeText(getContext(), R.string.adult_only_message, Toast.LENGTH_SHORT).show();
                    }
            )
        );

        // The picker's callback writes the chosen date as text into birthdayField.
        birthdayField.setOnClickListener(v -> ageChecker.createDatePicker(getContext(), (date) -> birthdayField.setText(date)).show());

        loadingView = getActivity().findViewById(R.id.loading);

        // The root itself takes no focus, so on TV the D-pad focus lands on the buttons.
        view.setFocusable(false);

        return view;
    }



    /**
     * Cria o listener dos campos de senha para lidar com o botão "done" no teclado
     */
    private TextView.OnEditorActionListener createEditorActionListener() {
        // One listener serves both password fields and picks the action by the source view's id.
        return (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Any other id, which here is only registerPassword, runs registration.
                if (v.getId() == R.id.loginPassword) {
                    loginWithEmail();
                } else {
                    registerWithEmail();
                }
                // Returning true consumes the Done action. Other IME actions return false and keep
                // their default handling.
                return true;
            }
            return false;
        };
    }

    /**
     * Começa uma troca para a activity principal do app
     */
    private void startHomeActivity() {
        // se for uma TV loga na TV
        if (ZUApplication.isTelevision) {
            Intent intent = new Intent(getActivity(), TV2Activity.class);
            // NEW_TASK together with CLEAR_TASK empties the task, so Back from the home screen
            // cannot return to this login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // ou no app normalmente
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Inicia uma sequência de login com Facebook
     */
    private void loginWithFacebook() {
        // The loading view stays up until success replaces the activity, or until the cancel or
        // error callback hides it.
        loadingView.setVisibility(View.VISIBLE);

        // seta as permissões que queremos do Facebook
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");

        // The login is launched before the callback is registered. The result only comes back
        // later through onActivityResult into callbackManager, so the registration below still
        // receives it.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

        // A new manager per attempt replaces the previous one, so only the latest attempt's result
        // is forwarded.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AnalyticsEvents.logEvent(AnalyticsEvents.eventFacebookLogin);

                        // se o resultado for positivo, autentica dentro do Firebase com o token do Facebook
                        handleFacebookToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // showError hides the loading view, so no separate hide is needed here.
                        showError(e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Aciona o login com o Facebook, se for num Android TV vai usar um fluxo customizado
     */
    private void startFacebookLogin() {
        // se for Android TV
        if (ZUApplication.isTelevision) {
            // traz o modo de login para device
            // isto habilita na TV o recebimento de um código para digitar num celular com Facebook
            loginWithFacebookDevice();
        } else {
            // senão, mostra o login com Facebook normal
            loginWithFacebook();
        }
    }

    /**
     * Utiliza o fluxo de login por device do Facebook. Quando a autenticação for completa,
     * autentica o token de acesso do usuário no Firebase
     */
    private void loginWithFacebookDevice() {
        loadingView.setVisibility(View.VISIBLE);

        // configura as permissões
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");

        // pega; seta behaviour para o novo modo de autenticação
        LoginManager deviceLoginManager = DeviceLoginManager.getInstance();
        deviceLoginManager.setLoginBehavior(LoginBehavior.DEVICE_AUTH);
        // Same two read permissions as the phone flow, so both flows produce an equivalent access
        // token for handleFacebookToken.
        deviceLoginManager.logInWithReadPermissions(this, permissionNeeds);

        callbackManager = CallbackManager.Factory.create();

        // agora registra um callback para ser acionado quando o login for completo (dentro do Facebook)
        DeviceLoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AnalyticsEvents.logEvent(AnalyticsEvents.eventFacebookLogin);
                        Log.i("FACEBOOK_AUTH_SUCCESS", loginResult.toString());
                        // autentica utilizando esse token no Firebase também
                        handleFacebookToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        error.printStackTrace();
                        showError(error.getLocalizedMessage());
                    }
                }
        );
    }

    /**
     * Shared by every activity result this fragment receives; only the Facebook callback manager
     * consumes them here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception thrown while forwarding, including when no Facebook flow has set
        // callbackManager yet, is printed and not propagated.
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();
    }

    /**
     * Pega o token do acesso do Facebook por parâmetro, e coloca como token para autenticação no Firebase
     */
    private void handleFacebookToken(AccessToken token) {
        // The Facebook token string becomes a Firebase credential, so the Firebase account is tied
        // to the Facebook identity.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        // The listener is scoped to the activity, so the Task API drops it if the activity stops
        // before completion.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // se logou tranquilo, vai para o app
                    goHome();
                } else {
                    // The collision case is detected by comparing this localized message with the
                    // exact English text below. Any other message is shown to the user unchanged.
                    String errorMessage = task.getException().getLocalizedMessage();
                    // erro - se já existe uma conta para esse email; requer que o usuario faça login para linkar o Facebook
                    if (errorMessage.equals("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.")) {
                        // Kept for loginWithEmail, which links this Facebook credential once the
                        // user signs in to the existing email account.
                        pendingCredential = FacebookAuthProvider.getCredential(token.getToken());
                        showError("Já existe uma conta de e-mail associada a esse app, faça o login para vincular sua conta do Facebook");
                    } else {
                        showError(task.getException().getLocalizedMessage());
                    }

                }
            }
        });
    }

    /**
     *  faz registro utilizando email e senha
     */
    private void registerWithEmail() {
        EditText emailField = getView().findViewById(R.id.registerEmail);
        EditText passwordField = getView().findViewById(R.id.registerPassword);

        // Only empty input is rejected here; a value of only spaces passes on to Firebase, which
        // decides what is invalid.
        if (emailField.getText().toString().isEmpty()) {
            showError("Digite seu email.");
            return;
        }
        if (passwordField.getText().toString().isEmpty()) {
            showError("Digite sua senha.");
            return;
        }

        // A successful Firebase account creation also signs the new user in, which is why success
        // can go straight home.
        firebaseAuth.createUserWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(getActivity(), task -> {
                    if (task.isSuccessful()) {
                        // se o registro rolou tudo bem, deixa o usuário entrar
                        firebaseAuth.getCurrentUser();
                        AnalyticsEvents.logEvent(AnalyticsEvents.eventCreateEmail);

                        SubscriptionStore.getInstance().hasActiveSubscription();

                        goHome();
                    } else {
                        // Known errors are matched on getMessage text and translated. For example,
                        // a 3-character password fails with the second case's message and shows
                        // the Portuguese minimum-length hint. Anything else falls back to the
                        // localized message.
                        String errorMessage = task.getException().getMessage();

                        // traduz os erros conhecidos, senão exibe o erro original
                        switch (errorMessage) {
                            case "The email address is already in use by another account.":
                                showError("Já existe uma conta associada a esse e-mail.");
                                break;
                            case "The given password is invalid. [ Password should be at least 6 characters ]":
                                showError("A senha deve ter no mínimo 6 caracteres");
                                break;
                            default:
                                showError(task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     *  faz o login na conta usando email e senha
     */
    private void loginWithEmail() {
        EditText emailField = getView().findViewById(R.id.loginEmailField);
        EditText passwordField = getView().findViewById(R.id.loginPassword);

        if (emailField.getText().toString().isEmpty()) {
            showError("Digite seu email.");
            return;
        }
        if (passwordField.getText().toString().isEmpty()) {
            showError("Digite sua senha.");
            return;
        }

        // Shown only after both fields pass validation, so validation errors never flash the
        // loading view.
        loadingView.setVisibility(View.VISIBLE);
        firebaseAuth.signInWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // esconde o teclado após logar
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            // Closes the keyboard before the activity switch.
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                            AnalyticsEvents.logEvent(AnalyticsEvents.eventAccountLogin);

                            // Without a pending Facebook credential this is a plain login. With
                            // one, the user signed in only to complete the link.
                            if (pendingCredential == null) {
                                goHome();
                            } else {
                                // já fez o login com email, agora vai logar com Facebook também
                                firebaseAuth.getCurrentUser().linkWithCredential(pendingCredential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            goHome();
                                        } else {
                                            showError(task.getException().getLocalizedMessage());
                                        }
                                    }
                                });
                            }
                        } else {
                            showError(task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Se o email foi preenchido, envia uma confirmação de redefinição de senha por email
     */
    private void sendPasswordReset() {
        // Reuses the login email field, so the user types the address there before tapping forgot
        // password.
        EditText emailField = getView().findViewById(R.id.loginEmailField);
        if (emailField.getText().toString().isEmpty()) {
            showError("Digite seu email.");
        } else {
            firebaseAuth.sendPasswordResetEmail(emailField.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        AnalyticsEvents.logEvent(AnalyticsEvents.eventForgotPassword);
                        // The confirmation goes through showError just to get a dialog. With the
                        // address included it usually exceeds 70 characters and so appears as the
                        // dialog body.
                        showError("Um email foi enviado para " + emailField.getText().toString() + " com instruções para redefinição de senha.");
                    } else {
                        showError(task.getException().getLocalizedMessage());
                    }
                }
            });
        }
    }

    private void goHome() {
        startHomeActivity();
    }

    /**
     * Switching from the menu to the login panel also focuses the email field, which on TV moves
     * D-pad focus into the form.
     */
    private void showLoginFields() {
        getView().findViewById(R.id.menuField).setVisibility(View.GONE);
        getView().findViewById(R.id.loginFields).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loginEmailField).requestFocus();
    }

    private void showRegisterFields() {
        getView().findViewById(R.id.menuField).setVisibility(View.GONE);
        // Registration opens the birthdate panel first; registerFields becomes visible only after
        // verifyAge calls its pass callback.
        getView().findViewById(R.id.parentalBirthdate).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.registerEmail).requestFocus();
    }

    /**
     * Acts as a two-level back. From a login, birthdate or register panel it returns to the menu;
     * from the menu it leaves this tab.
     */
    public void goBack() {
        // esconde o teclado (antes da troca de aba, que destrói esta view)
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        if (getView().findViewById(R.id.menuField).getVisibility() != View.GONE) {
            // Requires the host activity to hold an OptionsContainerFragment tagged "options".
            // Moving its pager to page 0 leaves this tab.
            OptionsContainerFragment ocf = (OptionsContainerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("options");
            ocf.pager.setCurrentItem(0);
        } else {
            getView().findViewById(R.id.loginFields).setVisibility(View.GONE);
            getView().findViewById(R.id.registerFields).setVisibility(View.GONE);
            getView().findViewById(R.id.parentalBirthdate).setVisibility(View.GONE);
            getView().findViewById(R.id.menuField).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every error and notice ends here, so it also hides the loading view. Text longer than 70
     * characters goes into the dialog body and shorter text into the title. For example, "Digite
     * seu email." (17 chars) becomes the title.
     */
    private void showError(String message) {
        loadingView.setVisibility(View.GONE);
        if (message.length() > 70) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }
}
