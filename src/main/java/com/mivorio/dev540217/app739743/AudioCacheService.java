/*
 * Runs as a bound and started Android service that owns an in-memory audio cache map, forwards the
 * AudioCacheHandle calls to it, and drives separate downloader, saver and loader services by
 * intents. Those services report back by broadcast to three inner receivers registered in
 * onCreate, which update item statuses and rebroadcast app-level AudioCache events. Every status
 * change on the current map goes first to a STATUS_CHANGE broadcast and then to the optional
 * external listener. Saves and loads are tracked by file name, so a repeated request for the same
 * file is dropped and results for other files are ignored. pendingFile chains a load to run after
 * the current save finishes.
 */
package com.mivorio.dev540217.app739743;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheHandle method delegates to the current cache. While cache is null, as after
 * onDestroy, each returns an empty item, false, NONE or an empty string instead.
 */
public class AudioCacheService extends Service implements AudioCacheHandle
{
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Replaced whole when a loader result arrives, so the status listener wrapper is set again on
   * each new map. It is null after onDestroy.
   */
  private AudioCacheHandle cache;
  private final Handler handler = new Handler();
  /**
   * Kept on the service rather than on the map, so it survives a loaded map replacing the old one.
   */
  private StatusListener listener;
  /**
   * Set when a load request is sent, and cleared by the loader receiver or by onDestroy.
   */
  private boolean loading;
  /**
   * Set when a save request is sent, and cleared by the saver receiver or by onDestroy.
   */
  private boolean saving;
  /**
   * Cache file to load once the running save ends, whether it ends in SAVED, CANCELLED or ERROR.
   * Empty when no load is waiting.
   */
  private String pendingFile;
  /**
   * File the current map came from. It is saved back to this file on destroy and before
   * saveWhenIdle switches to another file.
   */
  private String loadedFile;
  /**
   * Non-empty while a load is in flight. A second load of the same name is dropped, and loader
   * broadcasts for other names are ignored.
   */
  private String loadingFile;
  /**
   * Same role as loadingFile, for the saver and its broadcasts.
   */
  private String savingFile;
  
  /**
   * A fresh map is made here so the delegating calls work before onCreate. loadingFile and
   * savingFile stay null until onCreate, and equals(null) is false, so the first requests still go
   * through.
   */
  public AudioCacheService()
  {
    super();
    loadedFile = "";
    pendingFile = "";
    cache = new AudioCacheMap();
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind
    // again.
    return true;
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate()
  {
    // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so the listener below is
    // never attached to the shared empty object.
    if(cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap();

    // The same broadcast-then-listener wrapper is put on any map that later arrives from the
    // loader.
    cache.setStatusListener(new StatusListener(){
      @Override
      public void onStatusChanged(String uri, CacheItem.Status status)
      {
        broadcastStatus(uri, status);
        
        if(listener != null)
          listener.onStatusChanged(uri, status);
      }});

    // Each receiver is created and registered once. onDestroy unregisters it and sets it to null,
    // so a later onCreate registers it again.
    if(downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.ERROR");
      // An intent passes the category test only if all its categories are in the filter. Listing
      // DEFAULT accepts broadcasts that carry it, and broadcasts with no category also match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Receiver for the Download service
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null)
        registerAppReceiver(downloaderReceiver, filter);
    }
    
    if(saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      
      if(saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, filter);
        
        // Save tracking starts idle together with the receiver that clears it.
        saving = false;
        savingFile = "";
      }
    }
    
    if(loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      
      if(loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, filter);
  
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * From Android 13 the export flag can be given at registration. RECEIVER_NOT_EXPORTED keeps
   * broadcasts from other apps out of these receivers.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  @Override
  public void onDestroy()
  {
    if(downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      
      downloaderReceiver = null;
    }
    
    // Clearing savingFile here means the final saveCache below is not skipped as a duplicate of a
    // save still in flight. Its result is no longer received here, because the receiver is gone.
    if(saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      
      saverReceiver = null;
      
      saving = false;
      savingFile = "";
    }

    if(loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      
      loaderReceiver = null;

      loading = false;
      loadingFile = "";
    }
    
    // Writes the map back to the file it was loaded from. If nothing was ever loaded, loadedFile
    // is empty and no save happens.
    saveCache(loadedFile);

    if(cache != null)
      cache.setStatusListener(null);
    
    // From here on, every delegating method returns its empty default.
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Actions arrive through startService. Any action not matched below is ignored.
    final String action = intent.getAction();
    if(action.equals("com.mivorio.dev540217.app739743.AudioCache.action.START"))
    {
      // Nothing to do
    }
    else if(action.equals("com.mivorio.dev540217.app739743.AudioCache.action.SAVE_CACHE"))
    {
      String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
      // A missing or empty FILENAME falls back to the default cache file name. The LOAD_CACHE
      // branch applies the same rule.
      if(filename == null || filename.length() == 0)
        filename = "com.mivorio.dev540217.app739743_cache.dat";

      saveCache(filename);
    }
    else if(action.equals("com.mivorio.dev540217.app739743.AudioCache.action.LOAD_CACHE"))
    {
      String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
      if(filename == null || filename.length() == 0)
        filename = "com.mivorio.dev540217.app739743_cache.dat";

      loadCache(filename);
    }
    else if(action.equals("com.mivorio.dev540217.app739743.AudioCache.action.SET_ITEM"))
    {
      // Nothing to do
    }
    else if(action.equals("com.mivorio.dev540217.app739743.AudioCache.action.DOWNLOAD"))
    {
      // OVERWRITE false lets an existing cached file be reused. AUTOPLAY is only carried along
      // into later broadcasts.
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app739743.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);
      String uri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");

      download(uri, overwrite, autoplay);
    }
    else if(action.equals("com.mivorio.dev540217.app739743.AudioCache.action.DELETE"))
    {
      String uri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
      
      deleteCachedFile(uri);
    }
    
    // With START_NOT_STICKY, the system does not restart the service after killing it unless new
    // start intents are pending.
    return Service.START_NOT_STICKY;
  }
  
  @Override
  public final CacheItem getItem(String key)
  {
    if(cache != null)
      return cache.getItem(key);
    
    return CacheItem.empty();
  }

  @Override
  public final boolean contains(String key)
  {
    if(cache != null)
      return cache.contains(key);
    
    return false;
  }

  @Override
  public final boolean isCached(String key)
  {
    if(cache != null)
      return cache.isCached(key);
    
    return false;
  }

  @Override
  public final String getCacheDirectory()
  {
    if(cache != null)
      return cache.getCacheDirectory();
    
    return "";
  }

  @Override
  public final CacheItem.Status getStatus(String key)
  {
    if(cache != null)
      return cache.getStatus(key);
    
    return CacheItem.Status.NONE;
  }

  /**
   * Only stored here. The map's own listener is the wrapper from onCreate or the loader receiver,
   * and that wrapper calls this one.
   */
  @Override
  public final void setStatusListener(StatusListener listener)
  {
    this.listener = listener;
  }

  @Override
  public final String getFilePath(String key)
  {
    if(cache != null)
      return cache.getFilePath(key);
    
    return "";
  }

  @Override
  public final String getTempPath(String key)
  {
    if(cache != null)
      return cache.getTempPath(key);
    
    return "";
  }

  @Override
  public final String assignFilePath(String key)
  {
    if(cache != null)
      return cache.assignFilePath(key);
    
    return "";
  }

  @Override
  public final void setProgress(String uri, int progress)
  {
    if(cache != null)
      cache.setProgress(uri, progress);
  }

  @Override
  public final void setProgressAndStatus(String key, int progress, CacheItem.Status status)
  {
    if(cache != null)
      cache.setProgressAndStatus(key, progress, status);
  }

  @Override
  public final void setStatus(String key, CacheItem.Status status)
  {
    if(cache != null)
      cache.setStatus(key, status);
  }

  @Override
  public final void setFilePath(String key, String file)
  {
    if(cache != null)
      cache.setFilePath(key, file);
  }

  @Override
  public final void setDownloaded(String key, boolean downloaded)
  {
    if(cache != null)
      cache.setDownloaded(key, downloaded);
  }

  /**
   * Precondition: filename is not null. Example with "a.dat" loaded: "b.dat" becomes pending and
   * "a.dat" is saved, and the saver's result then loads "b.dat". Passing "a.dat" cancels any
   * pending load. With nothing loaded, the file is loaded at once. An empty name does nothing.
   */
  public final void saveWhenIdle(String filename)
  {
    // Saves the currently loaded cache first, then loads the given one
    if(filename.length() > 0)
    {
      if(loadedFile == null || loadedFile.length() == 0)
      {
        loadCache(filename);
      }
      else if(filename.equals(loadedFile) == false)
      {
        pendingFile = filename;
        // If a save of loadedFile is already in flight, saveCache returns early. The pending load
        // then waits for that save's result.
        saveCache(loadedFile);
      }
      else
      {
        pendingFile = "";
      }
    }
  }
  
  /**
   * Returns true when an existing file was reported or a download was started. Returns false when
   * there is no cache, the uri is empty, or storage is unavailable.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay)
  {
    if(cache == null || uri == null || uri.length() == 0)
      return false;
    
    // The existing file is reused only when the map marks the uri as cached and the file is still
    // on disk. A cached entry whose file is gone falls through to a new download.
    if(!overwrite && cache.isCached(uri))
    {
      final String existing = cache.getFilePath(uri);
      File f = new File(existing);
      if(f.exists())
      {
        // Setting READY also fires the STATUS_CHANGE broadcast and the listener, ahead of
        // ALREADY_IN_CACHE.
        cache.setStatus(uri, CacheItem.Status.READY);
        
        Intent data = new Intent();
        data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.ALREADY_IN_CACHE");
        data.addCategory(Intent.CATEGORY_DEFAULT);

        data.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
        data.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", existing);
        data.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", autoplay);
        sendBroadcast(data);
  
        return true;
      }
    }

    // Checked only after the reuse branch, so a file already on disk is reported even if this
    // check would fail.
    if(!CacheSettings.isStorageAvailable())
      return false;
    
    // The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on. That move is
    // also what cancelDownload waits for.
    cache.setStatus(uri, CacheItem.Status.QUEUED);
    
    // Start the service to download the (uri)
    File dirs = new File(cache.getCacheDirectory());
    dirs.mkdirs(); // Ensure the directory exists

    // The assigned path is stored on the item, so getFilePath returns it for TO_PATH below and for
    // later deletes.
    String dest = cache.assignFilePath(uri);
    cache.setFilePath(uri, dest);

    // Download the file into the cache
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", cache.getFilePath(uri));
    intent.putExtra("com.mivorio.dev540217.app739743.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", autoplay);
    // The downloader always gets false here. The caller's overwrite flag only decides whether the
    // reuse branch above is skipped.
    intent.putExtra("com.mivorio.dev540217.app739743.extra.OVERWRITE", false);

    ArrayList<String> invalidMimeTypes = new ArrayList<String>();
    invalidMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.mivorio.dev540217.app739743.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
    
    startService(intent);
    
    return true;
  }

  /**
   * Only an item in DOWNLOADING is cancelled. A QUEUED item is left alone. FileDownloaderReceiver
   * sets CANCELLED when the downloader reports the cancel.
   */
  public final void cancelDownload(String key)
  {
    if(cache == null || key == null || key.length() == 0)
      return;

    CacheItem.Status status = cache.getStatus(key);
    
    if(status == CacheItem.Status.DOWNLOADING)
    {
      final String action = "com.mivorio.dev540217.app739743.FileDownloader.action.CANCEL";
      final Intent intent = new Intent(action, null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", key);
      startService(intent);
    }
  }

  /**
   * Returns false when nothing can be deleted: no cache, an empty uri, no storage, or an item not
   * cached. True means done or started, and the real outcome comes later as a DELETED or ERROR
   * broadcast.
   */
  public final boolean deleteCachedFile(final String uri)
  {
    if(cache == null || uri == null || uri.length() == 0 || !CacheSettings.isStorageAvailable() || !cache.isCached(uri))
      return false;
    
    final String existing = cache.getFilePath(uri);
    // An item with no path counts as already deleted, and its status is left unchanged.
    if(existing == null || existing.length() == 0)
      return true;
    
    File f = new File(existing);
    // If the file is already gone, the item is reset to not downloaded and READY. No DELETED
    // broadcast is sent, only STATUS_CHANGE.
    if(!f.exists())
    {
      cache.setDownloaded(uri, false);
      cache.setStatus(uri, CacheItem.Status.READY);
      return true;
    }

    // Runs when DeleteTask finishes. It uses the captured uri and path, so the result names the
    // file that was current when deletion started.
    DeleteTask.DeleteCallback callback = new DeleteTask.DeleteCallback() {
      @Override
      public final void onDeleteResult(boolean result)
      {
        if(result)
        {
          cache.setDownloaded(uri, false);
          cache.setStatus(uri, CacheItem.Status.READY);

          Intent data = new Intent();
          data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.DELETED");
          data.addCategory(Intent.CATEGORY_DEFAULT);

          data.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
          data.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", existing);
          sendBroadcast(data);
        }
        else
        {
          // The localized message names the path, while FILE carries the uri, matching the
          // downloader error broadcast below.
          final String message = getString(R.string.unable_to_delete_file, existing);

          Intent data = new Intent();
          data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.ERROR");
          data.addCategory(Intent.CATEGORY_DEFAULT);

          data.putExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE", message);
          data.putExtra("com.mivorio.dev540217.app739743.extra.FILE", uri);
          sendBroadcast(data);
        }
      }};
    
    // The path is the task's only argument. This method returns before deletion completes.
    new DeleteTask(callback).execute(existing);

    return true;
  }
  
  /**
   * Only a repeat of the file already loading is dropped. A load of a different file starts anyway
   * and replaces loadingFile, so only the newest load's broadcast is accepted.
   */
  final void loadCache(String filename)
  {
    if(filename == null || filename.length() == 0 || cache == null)
      return;

    if(filename.equals(loadingFile))
      return;
    
    // Load the cache from a file
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);

    loading = true;
    loadingFile = filename;
    startService(intent);
    
    // Clears the pending marker when the file it was waiting for is now being loaded directly.
    if(filename.equals(pendingFile))
      pendingFile = "";
  }
  
  /**
   * A repeat of the file already saving is dropped. The cast needs the current map to be an
   * AudioCacheMap, which holds for maps created here and received from the loader.
   */
  private void saveCache(String filename)
  {
    if(filename == null || filename.length() == 0 || cache == null)
      return;

    if(filename.equals(savingFile))
      return;

    // Send the current cache to the cache Saver service
    Intent intent = new Intent(this, AudioCacheSaver.class);
    intent.putExtra("com.mivorio.dev540217.app739743.extra.AUDIO_CACHE", (AudioCacheMap) cache);
    intent.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);
    
    saving = true;
    savingFile = filename;
    startService(intent);
  }
  
  /**
   * Shared by the saver and loader receivers for their CANCELLED results.
   */
  final void broadcastCancelled(String filename)
  {
    Intent data = new Intent();
    data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.CANCELLED");
    data.addCategory(Intent.CATEGORY_DEFAULT);

    data.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);
    sendBroadcast(data);
  }
  
  /**
   * Generic error with an empty FILE and no message. It is used when the saver, the loader or a
   * message-less downloader error gives no detail.
   */
  final void broadcastError()
  {
    Intent data = new Intent();
    data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.ERROR");
    data.addCategory(Intent.CATEGORY_DEFAULT);

    data.putExtra("com.mivorio.dev540217.app739743.extra.FILE", "");
    sendBroadcast(data);
  }
  
  /**
   * STATUS carries the enum name, so a receiver can turn it back with CacheItem.Status.valueOf.
   */
  final void broadcastStatus(String uri, CacheItem.Status status)
  {
    Intent data = new Intent();
    data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.STATUS_CHANGE");
    data.addCategory(Intent.CATEGORY_DEFAULT);

    data.putExtra("com.mivorio.dev540217.app739743.extra.STATUS", status.name());
    data.putExtra("com.mivorio.dev540217.app739743.extra.FILE", uri);
    sendBroadcast(data);
  }
  
  /**
   * All three outcomes end the same way: save state is cleared, then any pending load starts. A
   * result whose FILENAME is not the file now saving is ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        if(filename == null || !filename.equals(savingFile))
          return;
        
        Intent data = new Intent();
        data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.SAVED");
        data.addCategory(Intent.CATEGORY_DEFAULT);

        data.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);
        sendBroadcast(data);

        // Cleared after the app broadcast and before loadCache, so a later save of the same file
        // is no longer treated as a duplicate.
        saving = false;
        savingFile = "";

        if(pendingFile != null && pendingFile.length() > 0)
        {
          loadCache(pendingFile);

          // loadCache clears pendingFile only when it actually starts. This line clears it even
          // when that load was dropped as a duplicate.
          pendingFile = "";
        }
      }
      else if("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        if(filename == null || !filename.equals(savingFile))
          return;

        broadcastCancelled(filename);

        saving = false;
        savingFile = "";
        
        if(pendingFile != null && pendingFile.length() > 0)
        {
          loadCache(pendingFile);
          
          pendingFile = "";
        }
      }
      else if("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        if(filename == null || !filename.equals(savingFile))
          return;

        broadcastError();

        saving = false;
        savingFile = "";
        
        if(pendingFile != null && pendingFile.length() > 0)
        {
          loadCache(pendingFile);
          
          pendingFile = "";
        }
      }
    }
  }

  /**
   * Only a LOADED result for the current loadingFile swaps in the new map. CANCELLED and ERROR
   * just clear the load state and keep the old map and loadedFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        if(filename == null || !filename.equals(loadingFile))
          return;

        loadedFile = filename;
        // The received map replaces the current one outright, with no merge. From here on,
        // loadedFile names the file it will be saved back to.
        cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev540217.app739743.extra.AUDIO_CACHE");
        if(filename.equals(pendingFile))
          pendingFile = "";
        
        // The new map gets the same broadcast-then-listener wrapper that onCreate put on the first
        // one.
        cache.setStatusListener(new StatusListener(){

          @Override
          public void onStatusChanged(String key, CacheItem.Status status)
          {
            broadcastStatus(key, status);
            if(listener != null)
              listener.onStatusChanged(key, status);
          }});

        Intent data = new Intent();
        data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.LOADED");
        data.addCategory(Intent.CATEGORY_DEFAULT);

        data.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);
        sendBroadcast(data);

        loading = false;
        loadingFile = "";
      }
      else if("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        if(filename == null || !filename.equals(loadingFile))
          return;

        broadcastCancelled(filename);
        loading = false;
        loadingFile = "";
      }
      else if("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        final String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        if(filename == null || !filename.equals(loadingFile))
          return;

        broadcastError();
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * Broadcasts for uris the current map does not contain are ignored, for example after a load has
   * replaced the map during a download.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if("com.mivorio.dev540217.app739743.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        final String uri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
        if(uri == null || uri.length() == 0 || !cache.contains(uri))
          return;
        
        final String filepath = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.TO_PATH");
        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
        
        // Update the UI
        Intent data = new Intent();
        data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.DOWNLOADING");
        data.addCategory(Intent.CATEGORY_DEFAULT);

        data.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
        data.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", filepath);
        sendBroadcast(data);
      }
      
      // DOWNLOADED sets the downloaded flag before the status, so a listener reacting to
      // DOWNLOADED already sees the file marked as present. AUTOPLAY from the downloader is passed
      // on.
      if("com.mivorio.dev540217.app739743.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        final String uri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
        if(uri == null || uri.length() == 0 || !cache.contains(uri))
          return;
        
        final String filepath = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.TO_PATH");
        cache.setDownloaded(uri, true);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        
        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);

        Intent data = new Intent();
        data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.DOWNLOADED");
        data.addCategory(Intent.CATEGORY_DEFAULT);

        data.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", uri);
        data.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", filepath);
        data.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", autoplay);
        sendBroadcast(data);
      }
      else if("com.mivorio.dev540217.app739743.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        final String uri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
        if(uri == null || uri.length() == 0 || !cache.contains(uri))
          return;

        // A cancel changes only the status. The item's path and downloaded flag are kept.
        cache.setStatus(uri, CacheItem.Status.CANCELLED);
      }
      else if("com.mivorio.dev540217.app739743.FileDownloader.broadcast.ERROR".equals(action))
      {
        final String uri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
        if(uri == null || uri.length() == 0 || !cache.contains(uri))
          return;
        
        // The status is set first, so STATUS_CHANGE with ERROR goes out before either error
        // broadcast below.
        cache.setStatus(uri, CacheItem.Status.ERROR);

        final String message = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE");
        // A non-empty message from the downloader is sent with the failing uri as FILE. Without
        // one, the generic error with an empty FILE is sent instead.
        if(message != null && message.length() > 0)
        {
          Intent data = new Intent();
          data.setAction("com.mivorio.dev540217.app739743.AudioCache.broadcast.ERROR");
          data.addCategory(Intent.CATEGORY_DEFAULT);

          data.putExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE", message);
          data.putExtra("com.mivorio.dev540217.app739743.extra.FILE", uri);
          sendBroadcast(data);
        }
        else
          broadcastError();
      }
    }
  }
}
