import java.io.File;
import java.util.Map;

import org.meltelin.pki.trustengine.GenerationExecutor;

/**
 * The caller's part: copies the component tree of args[0] to args[1] and generates its PKI there.
 */
public class GenerateSamplePki {
    public static void main(String[] args) throws Exception {
        Map<String, String> passwords = Map.of("gw", "gateway-secret");
        new GenerationExecutor(new File(args[1]), new File(args[0]), 0, passwords).runAll();
    }
}
