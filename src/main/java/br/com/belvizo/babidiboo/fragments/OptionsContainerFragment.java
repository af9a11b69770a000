/*
 * Hosts the options screens in a pager whose pages are rebuilt by a TabsPagerAdapter on every
 * start. Sibling fragments switch pages through the public pager field: page 0 is where the
 * downloads back button returns, page 1 holds downloads and page 2 holds login. When the fragment
 * enters, the loaded animation fades the blackout view in on tablets once it ends. On destroy, two
 * flags in the arguments decide whether the host's game timer or its video playback resumes.
 */
package br.com.belvizo.babidiboo.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.adapters.TabsPagerAdapter;
import br.com.belvizo.babidiboo.support.ui.NonSwipeableViewPager;
import br.com.belvizo.babidiboo.tv.TV2Activity;

public class OptionsContainerFragment extends Fragment{

    /**
     * Static, so one adapter is shared by every instance; it is cleared in onCreate and replaced
     * in onStart.
     */
    private static TabsPagerAdapter adapter;
    public View blackout;

    public NonSwipeableViewPager pager;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = null;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        if (enter) {
            try {
                // Throws if nextAnim is not a valid animator resource, for example 0 when no
                // animation was requested; the catch then falls through to the default animator.
                Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The blackout fades in only after the enter animation finishes, and only
                        // on layouts flagged as tablet.
                        if (getResources().getBoolean(R.bool.isTablet))
                            blackout.animate().alpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                return animator;

            } catch (Exception e) {
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_options_container, container, false);

        pager = view.findViewById(R.id.viewpager);
        blackout = view.findViewById(R.id.blackout);

        return view;

    }

    @Override
    public void onDestroy() {

        // Arguments must be set. isGamePlaying takes priority over shouldResumeVideo, and the game
        // branch casts the host to MainActivity. These are the same keys
        // OptionsMainFragment.openShop puts into the shop fragment's bundle.
        if (getArguments().getBoolean("isGamePlaying")) {

            ((MainActivity)getActivity()).gameController.resumeTimer();

        } else if (getArguments().getBoolean("shouldResumeVideo")) {

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).playbackController.play();
            } else if (getActivity() instanceof TV2Activity) {
                ((TV2Activity) getActivity()).playbackController.play();
            }

        }

        super.onDestroy();

    }

    public void onStart() {
        super.onStart();

        pager.invalidate();

        // A new adapter on the child fragment manager is made at each start, so the pages are
        // recreated after the app returns from the background.
        adapter = new TabsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

    }

}
