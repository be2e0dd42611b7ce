/*
 * Copies files bundled on the classpath into a resources/ directory under the working directory,
 * where the rest of the app reads them by plain file path. extractResources creates the directory
 * if needed and then extracts four fixed files. Each extractFile call skips a target that already
 * exists, so files edited after a first run are kept.
 */
package ACE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceExtractor
{
    public static void extractResources()
    {
        if (!(new File("resources/").exists()))
        {
            new File("resources/").mkdir();
        }

        extractFile("ACE_Teaser.jpg", "resources/ACE_Teaser.jpg");
        extractFile("ACE_Tutorial.pdf", "resources/ACE_Tutorial.pdf");
        extractFile("ACEConfig.properties", "resources/ACEConfig.properties");
        extractFile("dynamicProps.properties", "resources/dynamicProps.properties");
    }
    
    /**
     * Uses the resource name as the output path as well, so the file lands at that path relative
     * to the working directory.
     */
    public static void extractFile(String name)
    {
        extractFile(name, name);
    }
    
    public static void extractFile(String name, String outputName)
    {
        try
        {
            ClassLoader classLoader = ResourceExtractor.class.getClassLoader();
            InputStream is;
            File target = new File(outputName);
            // An existing file is left untouched, even if it differs from the bundled copy.
            if (target.exists())
            {
                return;
            }

            // Copies in 8 KB chunks. A failed copy is deleted, so the next start extracts the file
            // again.
            try (FileOutputStream out = new FileOutputStream(outputName))
            {
                is = classLoader.getResourceAsStream(name);
                byte[] buf = new byte[8192];
                int i = 0;
                while ((i = is.read(buf)) != -1)
                {
                    out.write(buf, 0, i);
                }
            }

            is.close();
        }
        catch (IOException e)
        {
            new File(outputName).delete();
        }
    }
}
