package backend;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in route of the publisher's share-image host (the social module's upload_image_url):
 * POST /share/upload_image takes a multipart upload whose part "img" is the picture (with its file
 * name) and answers status 1 with data, the picture's address on the game's link host
 * (https://share.example/img/FILENAME); an upload without that part gives status 0.
 */
public class ShareImageRoute {

    public static final String PATH = "/share/upload_image";

    private static final Pattern IMG_PART = Pattern.compile("name=\"img\"; filename=\"([^\"]+)\"");

    public static void register(BackendStandIn backend) {
        backend.route(PATH, request -> {
            String type = request.headers.getOrDefault("content-type", "");
            Matcher part = IMG_PART.matcher(request.body);
            if (!"POST".equals(request.method) || !type.startsWith("multipart/form-data") || !part.find()) {
                return new BackendStandIn.Answer(200, new JSONObject().put("status", 0).put("message", "no img part").toString());
            }
            String url = "https://" + ShortLinkRoutes.LINK_HOST + "/img/" + part.group(1);
            return new BackendStandIn.Answer(200, new JSONObject().put("status", 1).put("data", url).toString());
        });
    }
}
