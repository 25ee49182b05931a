// Stand-in for Bitmovin's SubtitleTrack: a subtitle file with its label and language (never shown).
package com.bitmovin.player.api.media.subtitle;

public class SubtitleTrack {

    public SubtitleTrack(String url, String label, String id, boolean isDefault, String language) {
    }
}
