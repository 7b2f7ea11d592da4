package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * GET /cmp/rules: the custom consent (CMP) rule file of the game, one rule per key (the key is the
 * rule's version): its purposes and vendors, which elements turn which on and off, and the consent
 * flags (como) worked out from them. The file beside this class, read at each request.
 */
public class CmpRulesRoute implements BackendStandIn.Route {

    public static final String PATH = "/cmp/rules";
    public static final String RULES_FILE = "stubs/backend/cmp_rules.json";

    @Override
    public BackendStandIn.Answer answer(BackendStandIn.Received request) throws Exception {
        JSONObject rules = new JSONObject(new String(Files.readAllBytes(Paths.get(RULES_FILE)), StandardCharsets.UTF_8));
        return new BackendStandIn.Answer(200, rules.toString());
    }
}
