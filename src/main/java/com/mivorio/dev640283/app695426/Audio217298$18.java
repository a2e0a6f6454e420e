package com.mivorio.dev640283.app695426;

final class Audio217298$18 implements Runnable {
    Audio217298$18(Audio217298 audio, AudioItem track) {
        outer = audio;
        item = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio217298.access$5100(outer);
        // Unlike the listener path, access$5300 runs here before the info fields are filled.
        Audio217298.access$5300(outer);
        outer.infoTitle = item.title;
        // No info is available here, so every field except title and description is emptied.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoExtra = "";
        outer.infoDescription = item.description;
        Audio217298.access$4900(outer);
        outer.hasTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio217298 outer;
    final AudioItem item;
}
