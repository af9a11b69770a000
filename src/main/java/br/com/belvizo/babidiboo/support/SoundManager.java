/*
 * Plays the app's audio through one shared, lazily created instance. Short effects and spoken
 * prompts go through two SoundPools, and background music through two MediaPlayers. The
 * constructor builds the pools and players, then loads the four voice clips and every effect
 * group, so all found keys are registered before getInstance first returns. Effects are looked up
 * by string key and voices by index 0–3. musicPlayer runs on a stop/prepare cycle: pauseMusic
 * saves the position and stops, playMusic prepares asynchronously and resumes there, and
 * fadeOutMusic lowers the volume before calling pauseMusic.
 */
package br.com.belvizo.babidiboo.support;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.CountDownTimer;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;

import java.io.IOException;
import java.util.HashMap;

public class SoundManager {

    /**
     * The single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static SoundManager soundManager;

    private SoundPool sfxPool;
    /**
     * Maps effect keys such as "ga_cor_azul" to the sound ids returned by sfxPool.load. Only keys
     * whose resource was found get an entry, so playSound treats an unknown key as silence.
     */
    private HashMap<String, Integer> soundIds;

    private SoundPool voicePool;

    private MediaPlayer musicPlayer;
    private MediaPlayer playlistPlayer;

    /**
     * Counts the playlist tracks that have been prepared and started; playNextTrack takes it
     * modulo 5 to choose from playlist.
     */
    private int trackIndex;
    private int[] playlist;

    /**
     * Holds the voicePool ids of the four onboarding clips, in the slot order that playVoice
     * indexes.
     */
    private int[] voiceIds = new int[4];
    /**
     * Playback position in milliseconds, saved by pauseMusic and consumed by the next playMusic.
     */
    private int musicPosition;

    private SoundManager() {

        Context context = ZUApplication.getAppContext();

        SoundPool.Builder builder = new SoundPool.Builder();
        // Each pool plays only one stream at a time. When a play call goes over that limit,
        // SoundPool stops an existing stream, so a new effect cuts off the one still playing.
        builder.setMaxStreams(1);
        AudioAttributes.Builder aBuilder = new AudioAttributes.Builder();
        aBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        aBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
        AudioAttributes attributes = aBuilder.build();
        builder.setAudioAttributes(attributes);

        // Both pools come from the same builder and share its settings. Keeping them separate
        // means a voice prompt and an effect don't take each other's single stream.
        sfxPool = builder.build();
        voicePool = builder.build();

        soundIds = new HashMap<>();
        musicPlayer = new MediaPlayer();

        // The music source is an android.resource URI with a numeric id. setDataSource only leaves
        // musicPlayer initialized, and playMusic does the preparing.
        String uriPath = "android.resource://" + context.getPackageName() + "/2131755013";

        try {
            musicPlayer.setDataSource(context, Uri.parse(uriPath));
        } catch (IOException e) {
            e.printStackTrace();
        }

        playlistPlayer = new MediaPlayer();
        // This starting volume is replaced by 0.3 each time playNextTrack runs.
        playlistPlayer.setVolume(0.8f, 0.8f);
        playlistPlayer.setLooping(true);
        playlist = new int[]{R.raw.game1, R.raw.game2, R.raw.game3, R.raw.game4, R.raw.game5};

        // All loaders write into soundIds and voiceIds, so those maps must already exist at this
        // point, as they do above.
        loadVoiceSounds(context);
        loadReserved(context);
        loadCongratsSounds(context);
        loadAllSounds(context);

    }

    /**
     * The first call pays for building both pools and queuing every sound load.
     */
    public static SoundManager getInstance() {

        if (soundManager == null) {
            soundManager = new SoundManager();
        }

        return soundManager;
    }

    public void loadReserved(Context context) {

    }

    public void loadCongratsSounds(Context context) {

        // Registers ga_congrats_1 through ga_congrats_8. Unlike the other loaders, it doesn't
        // check for a zero id: if load throws, the exception is printed and that key is left out
        // of soundIds.
        for (int i = 1; i <= 8; i++) {

            int id = context.getResources().getIdentifier("ga_congrats_" + i, "raw", context.getPackageName());

            try {
                soundIds.put("ga_congrats_" + i, sfxPool.load(context, id, 1));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public void loadHighLowSounds(Context context) {

        // getIdentifier returns 0 when no raw resource has that name; the check then skips the key
        // instead of loading.
        int id = context.getResources().getIdentifier("ga_mais_alto", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_mais_alto", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_mais_baixo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_mais_baixo", sfxPool.load(context, id, 1));
        }
    }

    public void loadVowelSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_letra_a", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_letra_a", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_letra_e", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_letra_e", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_letra_i", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_letra_i", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_letra_o", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_letra_o", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_letra_u", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_letra_u", sfxPool.load(context, id, 1));
        }

    }

    /**
     * The pairing prompt is registered only when present. The three memory effects use
     * compile-time R.raw ids and are always loaded under the _wrong, _chosen and _pair keys.
     */
    public void loadMemorySounds(Context context) {

        int id = context.getResources().getIdentifier("ga_combine_os_pares", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_combine_os_pares", sfxPool.load(context, id, 1));
        }

        // effects from memory game

        soundIds.put("ga_combine_os_pares_wrong", sfxPool.load(context, R.raw.game_memory_wrong, 1));
        soundIds.put("ga_combine_os_pares_chosen", sfxPool.load(context, R.raw.game_memory_choosed, 1));
        soundIds.put("ga_combine_os_pares_pair", sfxPool.load(context, R.raw.game_memory_choosed_pair, 1));

    }

    public void loadNumberSounds(Context context) {

        // Covers 0 through 10 inclusive, giving up to eleven keys from "ga_numero_0" to
        // "ga_numero_10".
        for (int i = 0; i < 11; i++) {

            int id = context.getResources().getIdentifier("ga_numero_" + String.valueOf(i), "raw", context.getPackageName());

            if (id != 0) {
                soundIds.put("ga_numero_" + String.valueOf(i), sfxPool.load(context, id, 1));
            }

        }
    }

    public void loadVoiceSounds(Context context) {
        // Slots 0 to 3 are the only valid positions for playVoice.
        voiceIds[0] = voicePool.load(context, R.raw.on_assista_1, 1);
        voiceIds[1] = voicePool.load(context, R.raw.on_notificacoes_audio1, 1);
        voiceIds[2] = voicePool.load(context, R.raw.on_cadastro_audio1, 1);
        voiceIds[3] = voicePool.load(context, R.raw.on_assine_1, 1);
    }

    public void loadPuzzleSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_encaixe_as_pecas", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_encaixe_as_pecas", sfxPool.load(context, id, 1));
        }
    }

    public void loadShapeSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_forma_circulo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_circulo", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_hexagono", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_hexagono", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_losango", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_losango", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_paralelogramo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_paralelogramo", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_pentagono", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_pentagono", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_quadrado", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_quadrado", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_retangulo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_retangulo", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_trapezio", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_trapezio", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_forma_triangulo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_forma_triangulo", sfxPool.load(context, id, 1));
        }

        // Loaded unconditionally from an R.raw constant, so "ga_forma_wrong" is always registered
        // even if no shape prompt is found.
        soundIds.put("ga_forma_wrong", sfxPool.load(context, R.raw.game_shapes_wrong, 1));


    }

    public void loadSizeSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_maior", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_maior", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_menor", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_menor", sfxPool.load(context, id, 1));
        }

    }

    public void loadSpeedSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_mais_rapido", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_mais_rapido", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_mais_lento", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_mais_lento", sfxPool.load(context, id, 1));
        }

    }

    /**
     * Builds the URI for the current playlist slot, sets it on playlistPlayer, prepares it and
     * sets volume 0.3. Any exception is printed and the track index stays unchanged.
     */
    void playNextTrack(Context context) {

        // The modulo wraps over the five entries; for example, trackIndex 7 gives 7 % 5 = 2 and
        // selects R.raw.game3.
        String uriPath = "android.resource://" + context.getPackageName() + "/" + playlist[trackIndex % 5];

        try {
            playlistPlayer.setDataSource(context, Uri.parse(uriPath));

            playlistPlayer.prepare();

            playlistPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    playlistPlayer.setLooping(true);
                    playlistPlayer.start();
                    // The index advances only inside the prepared callback, so the next call picks
                    // the following track only after this one was reported ready.
                    trackIndex++;
                }
            });

            // This overrides the 0.8 set in the constructor, so playlist music runs quieter than
            // musicPlayer's 0.6.
            playlistPlayer.setVolume(0.3f, 0.3f);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadColorSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_cor_preto", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_preto", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_azul", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_azul", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_azul_claro", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_azul_claro", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_verde", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_verde", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_roxo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_roxo", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_vermelho", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_vermelho", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_branco", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_branco", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_cor_amarelo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_cor_amarelo", sfxPool.load(context, id, 1));
        }

    }

    public void loadDifferentSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_diferente", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_diferente", sfxPool.load(context, id, 1));
        }

        soundIds.put("ga_diferente_wrong", sfxPool.load(context, R.raw.game_different_wrong, 1));

    }

    public void loadDirectionSounds(Context context) {

        int id = context.getResources().getIdentifier("ga_esquerda", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_esquerda", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_direita", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_direita", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_em_cima", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_em_cima", sfxPool.load(context, id, 1));
        }

        id = context.getResources().getIdentifier("ga_em_baixo", "raw", context.getPackageName());

        if (id != 0) {
            soundIds.put("ga_em_baixo", sfxPool.load(context, id, 1));
        }

    }

    public void loadAllSounds(Context context) {

        // Each loader writes distinct keys into soundIds. SoundPool.load queues decoding and
        // returns its id at once, so calling them in sequence only registers the sounds, and
        // playback may wait on decoding.
        loadDifferentSounds(context);
        loadColorSounds(context);
        loadMemorySounds(context);
        loadPuzzleSounds(context);
        loadShapeSounds(context);
        loadSizeSounds(context);
        loadHighLowSounds(context);
        loadDirectionSounds(context);
        loadSpeedSounds(context);
        loadVowelSounds(context);
        loadNumberSounds(context);

    }

    /**
     * autoPause pauses every active stream in voicePool only; effects in sfxPool keep playing.
     */
    public void pauseVoices() {
        if (voicePool != null) {
            voicePool.autoPause();
        }
    }

    public void pauseMusic() {

        try {
            // The position is read before stop, because a stopped player must be prepared again
            // and would otherwise restart from the beginning. Exceptions, such as calling this in
            // an invalid player state, are printed and ignored.
            musicPosition = musicPlayer.getCurrentPosition();
            musicPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playMusic() {

        try {
            musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // Starts first and then seeks to the saved position. Clearing it to 0 means a
                    // later playMusic without a pauseMusic in between starts from the top.
                    musicPlayer.start();
                    musicPlayer.seekTo(musicPosition);
                    musicPosition = 0;

                }
            });
            // Reapplying 0.6 here also restores the level after fadeOutMusic has lowered it.
            musicPlayer.setVolume(0.6f, 0.6f);
            musicPlayer.setLooping(true);
            // Preparation is asynchronous, so playback begins only when the listener set above
            // fires, not when this method returns.
            musicPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void playSound(String id) {

        // get returns null for keys that were never registered, and then nothing is played. Volume
        // is 1 on both channels, priority 1, no loop and normal rate.
        if (soundIds.get(id) != null)
            sfxPool.play(soundIds.get(id), 1, 1, 1, 0, 1);

    }

    public void playVoice(int position) {
        // position must be 0 to 3, because voiceIds has four slots. Any other value makes the
        // array access throw.
        voicePool.play(voiceIds[position], 1, 1, 1, 0, 1);
    }

    public void fadeOutMusic() {

        // Runs for 2000 ms with a tick every 100 ms, about twenty ticks, and then calls
        // pauseMusic.
        new CountDownTimer(2000, 100) {

            float volume = 0.6f;

            @Override
            public void onTick(long l) {

                // Lowers the volume by 0.04 per tick from 0.6; for example, after 10 ticks it is
                // 0.6 − 0.4 = 0.2.
                volume -= 0.04f;
                if (musicPlayer != null)
                    musicPlayer.setVolume(volume, volume);

            }

            @Override
            public void onFinish() {
                // Stopping through pauseMusic saves the position, so a later playMusic resumes
                // where the fade ended, at full 0.6 volume.
                pauseMusic();
            }

        }.start();

    }

    public void resetPlaylist() {

        try {
            // reset puts playlistPlayer back in the idle state, which MediaPlayer requires before
            // setDataSource can take a new source, as in playNextTrack.
            playlistPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
