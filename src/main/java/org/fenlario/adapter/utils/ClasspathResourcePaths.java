package org.fenlario.adapter.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Turns a classpath resource into a file on disk: the file itself when the classpath is a folder,
 * else a temporary copy (a resource inside the application jar).
 */
public final class ClasspathResourcePaths {

    private ClasspathResourcePaths() {
    }

    /**
     * @return the file, or null when the resource is not on the classpath or cannot be copied
     */
    public static Path locate(String classpathResource) {
        ClassLoader loader = ClasspathResourcePaths.class.getClassLoader();
        URL url = loader.getResource(classpathResource);
        if (url == null) {
            return null;
        }
        try {
            if ("file".equals(url.getProtocol())) {
                return Paths.get(url.toURI());
            }
            String name = Paths.get(classpathResource).getFileName().toString();
            Path copy = Files.createTempDirectory("classpath-resource").resolve(name);
            try (InputStream in = url.openStream()) {
                Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            }
            // Registered folder first: deleteOnExit removes in reverse order of registration.
            copy.getParent().toFile().deleteOnExit();
            copy.toFile().deleteOnExit();
            return copy;
        } catch (IOException | URISyntaxException e) {
            return null;
        }
    }
}
