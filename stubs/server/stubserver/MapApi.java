/*
 * Stand-in for the listing photo host the tour map's pages fetch by URL (stubs/server/map.json):
 * each listed path serves a small generated PNG of the given size and colour.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

class MapApi {
    static void register(StubServer s) throws IOException {
        for (Map.Entry<String, com.google.gson.JsonElement> e : StubServer.load("map.json").getAsJsonObject("listingPhotos").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            s.route(e.getKey(), r -> new StubServer.Reply(200, png(p.get("width").getAsInt(), p.get("height").getAsInt(),
                    Integer.parseInt(p.get("rgb").getAsString(), 16)), "image/png"));
        }
    }

    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
