/*
 * Holds the single shared cross-promotion state: a Retrofit service, the current set, and the
 * context used for file access and refresh notices. initialize must run before refreshSet,
 * saveCrossPromoSet or downloadData, which use the context and service it sets. Sets are stored
 * whole by Java serialization in one private file. A successful save reloads that file, and every
 * reload tells the context to refresh if it implements the refresh interface.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import pl.oblevia.angrytalkingmonkey.R;

import retrofit.RestAdapter;

public class CrossPromoLogic {
    private Context context;
    private CrossPromoService service;
    private CrossPromoSet set;
    private String appId;
    private volatile static CrossPromoLogic instance = null;

    /**
     * Calling this again replaces the context and service and runs the image loader setup again.
     */
    public void initialize(String appId, Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(CrossPromoConsts.endpointUrl).build();
        service = restAdapter.create(CrossPromoService.class);
        this.appId = appId;
        this.context = context;
        ImageLoader.getInstance().init(getImageLoaderConfiguration());
    }

    public static CrossPromoLogic getInstance() {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (instance == null) {
            synchronized(CrossPromoLogic.class) {
                if (instance == null) instance = new CrossPromoLogic();
            }
        }
        return instance;
    }

    private CrossPromoLogic() {}

    /**
     * Returns true only when the file is read and cast. On any I/O or class error the current set
     * stays as it was and no refresh is sent.
     */
    public boolean refreshSet() {
        boolean result = false;
        FileInputStream fis;
        ObjectInputStream is;
        try {
            fis = context.openFileInput(CrossPromoConsts.dataFilename);
            is = new ObjectInputStream(fis);
            CrossPromoSet set = (CrossPromoSet) is.readObject();
            is.close();
            this.set = set;
            if (context instanceof CrossPromoRefreshable) {
                CrossPromoRefreshable refreshable = (CrossPromoRefreshable) context;
                refreshable.refreshData();
            }
            result = true;
        } catch (IOException | ClassNotFoundException e) {
        }
        return result;
    }

    /**
     * A successful write is followed by a reload, so the in-memory set becomes the copy read back.
     * On a write error the given object is kept in memory and false is returned.
     */
    public boolean saveCrossPromoSet(CrossPromoSet set) {
        boolean result = false;
        FileOutputStream fos;
        ObjectOutputStream os;
        try {
            fos = context.openFileOutput(CrossPromoConsts.dataFilename, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(set);
            os.close();
            refreshSet();
            result = true;
        } catch (IOException e) {
            this.set = set;
        }
        return result;
    }

    public CrossPromoSet getCrossPromoSet() {
        return set;
    }

    public void downloadData() {
        service.crossPromoAsync(appId, new CrossPromoCallback(this));
    }

    /**
     * Requires a set to be loaded.
     */
    public Date lastDownloadDataTime() {
        return set.downloadDate;
    }

    /**
     * The data is stale when there is no set, no date, or more than 86,400 seconds have passed.
     * For example, 25 hours gives 90,000 seconds and so true, while exactly 24 hours gives 86,400
     * and so false.
     */
    public boolean ifDownloadNewData() {
        return set == null || set.downloadDate == null || ((new Date().getTime() - set.downloadDate.getTime()) / 1000) > 24L * 60L * 60L;
    }

    /**
     * The memory cache sizes are 2,097,152 bytes, and the disk cache is capped at 52,428,800 bytes
     * and 100 files.
     */
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(getDisplayImageOptions())
                .writeDebugLogs()
                .build();
        return config;
    }

    private DisplayImageOptions getDisplayImageOptions() {
        // The hourglass drawable stands in while an image loads, for an empty URI and on failure.
        // Images are also cached on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ico_hourglass)
                .showImageForEmptyUri(R.drawable.ico_hourglass)
                .showImageOnFail(R.drawable.ico_hourglass)
                .delayBeforeLoading(0)
                .cacheOnDisk(true)
                .build();
        return options;
    }
}
