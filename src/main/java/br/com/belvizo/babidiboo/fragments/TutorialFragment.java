/*
 * Runs a tap-through tutorial over the player: step 0 shows an intro layout, and each tap on
 * tutoLayout or the start button advances step. Steps 1–5 each swap in their own layout and play a
 * matching narration clip, and step 6 saves a flag, restores the volume and removes the fragment.
 * The host is cast to TV2Activity or MainActivity according to ZUApplication.isTelevision, and the
 * player's volume stays lowered from onResume until the tutorial ends. The SoundPool is built and
 * loaded in onCreate and released in onDestroy.
 */
package br.com.belvizo.babidiboo.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.tv.TV2Activity;

public class TutorialFragment extends Fragment {

    /**
     * Current page, from 0 for the intro up to 5; every listener from createNextClickListener
     * shares it, so any of them advances the same sequence.
     */
    public int step = 0;
    private SoundPool soundPool;
    private int[] soundIds;

    public TutorialFragment() {
    }

    /**
     * Replaces the root RelativeLayout's children with the layout for step, which must be 1–5 so
     * that tutoLayout exists afterwards; the tap target is bound again because the old one was
     * removed.
     */
    public void showStep() {
        ((RelativeLayout)getView()).removeAllViews();

        switch (step){
            case 1:
                getActivity().getLayoutInflater().inflate(R.layout.tutorial_1, (RelativeLayout)getView(), true);
                playStepSound(1);
                break;
            case 2:
                getActivity().getLayoutInflater().inflate(R.layout.tutorial_2, (RelativeLayout)getView(), true);
                playStepSound(2);
                break;

            case 3:
                getActivity().getLayoutInflater().inflate(R.layout.tutorial_3, (RelativeLayout)getView(), true);
                playStepSound(3);
                break;

            case 4:
                getActivity().getLayoutInflater().inflate(R.layout.tutorial_4, (RelativeLayout)getView(), true);
                playStepSound(4);
                break;

            case 5:
                getActivity().getLayoutInflater().inflate(R.layout.tutorial_5, (RelativeLayout)getView(), true);
                playStepSound(5);
                break;
        }

        getView().findViewById(R.id.tutoLayout).setOnClickListener(createNextClickListener());
    }

    /**
     * Each tap increments step: reaching 6 ends the tutorial and anything below redraws, with step
     * 2 also calling the host's onClickMoreContent.
     */
    public View.OnClickListener createNextClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step++;

                if (step == 6) {
                    // The didShowedTutorial flag goes into preferences named after the package
                    // name.
                    SharedPreferences prefs = getContext().getSharedPreferences(ZUApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("didShowedTutorial",true);
                    editor.apply();

                    if (ZUApplication.isTelevision) {
                        ((TV2Activity)getActivity()).onClickMoreContent(null);
                        ((TV2Activity)getActivity()).playbackController.setVolumeLowered(false);
                    } else {
                        ((MainActivity)getActivity()).onClickMoreContent(null);
                        ((MainActivity)getActivity()).playbackController.setVolumeLowered(false);
                    }

                    // The fragment removes itself only after the host has been restored.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(TutorialFragment.this);
                    ft.commit();

                } else {
                    showStep();
                    if (step == 2) {
                        if (ZUApplication.isTelevision) {
                            ((TV2Activity)getActivity()).onClickMoreContent(null);
                        } else {
                            ((MainActivity)getActivity()).onClickMoreContent(null);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoundPool.Builder builder = new SoundPool.Builder();
        // One stream at a time, so a new step's clip takes over from one still playing.
        builder.setMaxStreams(1);

        AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
        attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
        builder.setAudioAttributes(attributesBuilder.build());

        soundPool = builder.build();

        // Indexes match step: clip 0 plays on the intro, and clips 1–5 play on the steps with the
        // same number.
        soundIds = new int[6];
        soundIds[0] = soundPool.load(getActivity(), R.raw.tu_bemvindo_audio1, 1);
        soundIds[1] = soundPool.load(getActivity(), R.raw.tu_menu_de_canais_audio1, 1);
        soundIds[2] = soundPool.load(getActivity(), R.raw.tu_vendo_agora_canal_audio1, 1);
        soundIds[3] = soundPool.load(getActivity(), R.raw.tu_trocar_canal_audio1, 1);
        soundIds[4] = soundPool.load(getActivity(), R.raw.tu_vendo_agora_video_audio1, 1);
        soundIds[5] = soundPool.load(getActivity(), R.raw.tu_avancar_audio1, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A bare RelativeLayout serves as root so showStep can clear it and inflate each step into
        // it.
        RelativeLayout layout = new RelativeLayout(getActivity());
        inflater.inflate(R.layout.tutorial_0, layout, true);

        layout.findViewById(R.id.tutoLayout).setOnClickListener(createNextClickListener());
        layout.findViewById(R.id.btnStartTuto).setOnClickListener(createNextClickListener());

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pauses any playing clip before release; once released, the pool cannot play again.
        soundPool.autoPause();
        soundPool.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ZUApplication.isTelevision) {
            ((TV2Activity)getActivity()).primaryControls.setVisibility(View.VISIBLE);
            ((TV2Activity)getActivity()).moreContentView.setVisibility(View.VISIBLE);

            ((TV2Activity)getActivity()).playbackController.setVolumeLowered(true);
        } else {
            ((MainActivity)getActivity()).primaryControls.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).moreButton.setVisibility(View.VISIBLE);

            ((MainActivity)getActivity()).playbackController.setVolumeLowered(true);
        }

        // The intro clip plays only while still on step 0, 400 ms after resume.
        if (step == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playStepSound(0);
                }
            }, 400);
        }
    }

    private void playStepSound(int index) {
        soundPool.play(soundIds[index], 1, 1, 1, 0, 1);
    }
}
