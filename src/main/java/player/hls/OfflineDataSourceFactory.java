package player.hls;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;

/**
 * Reads a downloaded media (its playlist and segments) from the app's storage.
 */
public class OfflineDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        // A new reader for each request, each reading one local file.
        return new FileDataSource();
    }
}
