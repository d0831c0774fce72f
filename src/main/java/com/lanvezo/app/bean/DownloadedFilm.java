/*
 * Groups downloaded content under one programme. When film is true, the film fields describe one
 * file. Otherwise episodes holds the downloaded parts of a series. getEpisodesCount and
 * getEpisodesSize summarise that list and treat a null list as empty.
 */
package com.lanvezo.app.bean;

import java.util.List;

/**
 * A downloaded programme folder: a film (its own file) or a series (its downloaded episodes).
 */
public class DownloadedFilm {

    private String filmVid;
    private List<DownloadedEpisode> episodes;
    private String filmPlayUrl;
    private String filmName;
    private long filmSize;
    private String filmImageUrl;
    private boolean film;
    private boolean selected;

    public void setFilmVid(String filmVid) {
        this.filmVid = filmVid;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in the counts and
     * sizes below.
     */
    public List<DownloadedEpisode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<DownloadedEpisode> episodes) {
        this.episodes = episodes;
    }

    public String getFilmPlayUrl() {
        return filmPlayUrl;
    }

    public void setFilmPlayUrl(String filmPlayUrl) {
        this.filmPlayUrl = filmPlayUrl;
    }

    public String getFilmName() {
        return filmName;
    }

    public void setFilmName(String filmName) {
        this.filmName = filmName;
    }

    public long getFilmSize() {
        return filmSize;
    }

    public void setFilmSize(long filmSize) {
        this.filmSize = filmSize;
    }

    public String getFilmImageUrl() {
        return filmImageUrl;
    }

    public void setFilmImageUrl(String filmImageUrl) {
        this.filmImageUrl = filmImageUrl;
    }

    public boolean isFilm() {
        return film;
    }

    public void setFilm(boolean film) {
        this.film = film;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A null list counts as 0, so this can be called on film entries too.
     */
    public int getEpisodesCount() {
        return episodes == null ? 0 : episodes.size();
    }

    /**
     * Adds up the episode sizes in a long. For example, episodes of 300 and 450 give 750, and a
     * null list gives 0. A null element inside the list throws NullPointerException.
     */
    public long getEpisodesSize() {
        long size = 0;
        if (episodes != null) {
            for (DownloadedEpisode episode : episodes) {
                size += episode.getEpSize();
            }
        }
        return size;
    }
}
