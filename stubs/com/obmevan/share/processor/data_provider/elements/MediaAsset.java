// Stand-in for the host program.
package com.obmevan.share.processor.data_provider.elements;

import java.io.File;
import java.util.Date;

public class MediaAsset extends Asset {

    private String _mediaType;
    private Date _creationDate;
    private Timestamp _duration;
    private VideoFrame _video;
    private AudioFormat _audio;

    public MediaAsset(String mime, File file) {
        update(mime, file);
    }

    public void setMediaType(String mediaType) {
        _mediaType = mediaType;
    }

    public void setCreationDate(Date creationDate) {
        _creationDate = creationDate;
    }

    public void setDuration(Timestamp duration) {
        _duration = duration;
    }

    public void setVideo(VideoFrame video) {
        _video = video;
    }

    public void setAudio(AudioFormat audio) {
        _audio = audio;
    }
}
