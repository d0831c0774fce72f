/*
 * Holds one episode's identity together with its changing play and download state, including two
 * lists of qualities. Play-rate selection is stored as a flag on each VideoRate.
 * getDefaultPlayRate and getNextSelectedIndex both change those flags through select, while
 * getSelectedPlayRate only reads them. So the first two are not read-only getters.
 */
package com.lanvezo.app.bean;

import java.util.ArrayList;
import java.util.List;

/** One episode of a programme: its number, code, qualities and download state. */
public class Episode {

    private final String vid;
    /**
     * Defaults to the empty string, not null.
     */
    private String num = "";
    private String fdnCode;
    private boolean playing;
    /**
     * Both lists start empty, but the setters accept null, which is why the rate methods check for
     * null.
     */
    private List<VideoRate> playRates = new ArrayList<VideoRate>();
    private List<VideoRate> downloadRates = new ArrayList<VideoRate>();
    /**
     * A plain index into the download rates, never checked against the list's size.
     */
    private int downloadRateSelectedIndex;
    private int loadedOrLoading;
    private String localPath;

    public Episode(String vid) {
        this.vid = vid;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getFdnCode() {
        return fdnCode;
    }

    public void setFdnCode(String fdnCode) {
        this.fdnCode = fdnCode;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public List<VideoRate> getPlayRates() {
        return playRates;
    }

    public void setPlayRates(List<VideoRate> playRates) {
        this.playRates = playRates;
    }

    public void setDownloadRates(List<VideoRate> downloadRates) {
        this.downloadRates = downloadRates;
    }

    /** The first play rate, now the only one selected; null when there is none. */
    public VideoRate getDefaultPlayRate() {
        if (playRates == null || playRates.isEmpty()) {
            return null;
        }
        // Calling this clears any earlier choice in favour of the first rate.
        select(0);
        return playRates.get(0);
    }

    /** The selected play rate, or null. */
    public VideoRate getSelectedPlayRate() {
        if (playRates != null) {
            for (VideoRate rate : playRates) {
                if (rate.isSelected()) {
                    return rate;
                }
            }
        }
        return null;
    }

    /**
     * The index of the play rate with last's bitrate (else its name), now the only one selected;
     * -1 when there is none.
     */
    public int getNextSelectedIndex(VideoRate last) {
        if (playRates == null || last == null) {
            return -1;
        }
        int index = -1;
        // The first pass matches on bitrate with == and stops at the first hit. The name pass
        // below runs only when no bitrate matched. For example, with rates [500 "SD", 1000 "HD"],
        // last {1000 "HD"} gives 1, and last {800 "SD"} gives 0 by name.
        for (int i = 0; i < playRates.size() && index < 0; i++) {
            if (playRates.get(i).getBitrate() == last.getBitrate()) {
                index = i;
            }
        }
        for (int i = 0; i < playRates.size() && index < 0; i++) {
            // A rate with a null name is skipped. A null name on last never matches, because
            // equals(null) is false.
            if (playRates.get(i).getName() != null && playRates.get(i).getName().equals(last.getName())) {
                index = i;
            }
        }
        // When nothing matches, the existing flags are left as they were.
        if (index >= 0) {
            select(index);
        }
        return index;
    }

    /**
     * Writes every flag, so afterwards at most one is true. An index outside the list clears them
     * all. playRates must be non-null, which both callers check first.
     */
    private void select(int index) {
        for (int i = 0; i < playRates.size(); i++) {
            playRates.get(i).setSelected(i == index);
        }
    }

    public int getDownloadRateSelectedIndex() {
        return downloadRateSelectedIndex;
    }

    public void setDownloadRateSelectedIndex(int downloadRateSelectedIndex) {
        this.downloadRateSelectedIndex = downloadRateSelectedIndex;
    }

    public int getLoadedOrLoading() {
        return loadedOrLoading;
    }

    public void setLoadedOrLoading(int loadedOrLoading) {
        this.loadedOrLoading = loadedOrLoading;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
