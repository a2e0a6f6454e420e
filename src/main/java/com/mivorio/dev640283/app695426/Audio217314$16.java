package com.mivorio.dev640283.app695426;

final class Audio217314$16 implements Callbacks.Callback
{
    final Audio217314 activity;
    final AudioItem item;

    @Override
    public final void onTrackResult(TrackResult result)
    {
        // Forwards the result together with the item this callback was created for.
        Audio217314.access$3100(activity, item, result);
    }

    @Override
    public final void onError(String originalUrl, int errorCode)
    {
        // Only codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
        switch(errorCode)
        {
        default:
            break;

        case -3: 
        case -1: 
            activity.lastBadHtml = originalUrl;
            break;
        }
    }

    Audio217314$16(Audio217314 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
