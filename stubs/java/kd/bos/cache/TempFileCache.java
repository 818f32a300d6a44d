// Stand-in of the platform's temporary file cache: the host writes the file under target/downloads.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

    /**
     * This stub ignores the timeout and returns a local file path, where the platform gives an
     * expiring download URL.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path path = Paths.get("target", "downloads", name);
            Files.createDirectories(path.getParent());
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            return path.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
