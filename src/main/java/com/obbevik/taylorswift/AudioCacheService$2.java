package com.obbevik.taylorswift;

/**
 * Delete callback for a cache file removed after a merge. It keeps the service and the path.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback
{
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheService$2(AudioCacheService service, String absolutePath)
    {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onDeleted(boolean wasDeleted) {
        // A failure to delete the merged cache file is ignored.
    }
}
