package de.dormefen.bidding.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import de.dormefen.bidding.BiddingModClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Liefert <b>vorberechnete Grafiken</b> für alles, was sich durch feine Geometrie oder einen weichen
 * Farbverlauf auszeichnet: gerundete Flächen, Kreise, Lichtflecken und Maskierungen. Mit Anti-Aliasing auf
 * jeder Stufe der Oberflächenskalierung gerendert, einmal hochgeladen und danach nur noch über den
 * <em>API-Draw-Call</em> gesetzt.
 *
 * <p>Der Vertrag ist in jedem Fall derselbe: Ist etwas fertig, wird es <b>gesetzt</b>. Ist es nicht fertig,
 * meldet die Methode das der Aufruferin, die dann mit einfachen Flächen zeichnet.
 *
 * <p>Der Speicherverbrauch bleibt beschränkt: Masken und Ebenen werden bei Überschreiten einer festen Grenze
 * geschnitten (die am längsten ungenutzten zuerst).
 */
public final class UiTextures {
    /** Maskenarten. */
    /** Gerundete ausgefüllte Fläche. */
    public static final int MASK_ROUND_RECT = 1,
            /** Gerundeter Rand. */MASK_ROUND_OUTLINE = 2, /** Weicher Schein. */ MASK_GLOW= 3,
            /** Krone (Bestätigungsabzeichen). */MASK_CROWN= 4;

    /** Größte ungefilterte Pixelmaske – darüber meldet {@code pixelMask} einen Fehlschlag. */
    private static final int MAX_MASK = 1024;

    /** Flächengrenze, bis zu der auch Ränder und Schein als eine einzige überabgetastete Textur entstehen. */
    private static final long MAX_THIN_AREA= Long.getLong("bidding.ui.thinArea", 90_000L);

    /** Darüber wird eine gerundete Fläche nicht mehr als eine einzige Textur vorberechnet, sondern aus
        Rechtecken und Ecktexturen zusammengesetzt. */
    private static final long MAX_SINGLE_TEXELS = 160_000L;

    /** Breite des gemeinsam genutzten Verlaufstreifens. */
    private static final int GRADIENT_W = 64,
            /** Kantenlänge der weichen Scheibe. */DISC_SIZE = 128, /** Kantenlänge des Lichtflecks. */ SPOT_SIZE= 64;

    /** Budget für die vorberechneten Bilder. */
    private static final long MAX_PIXELS = 8_000_000L;
    private static final int MAX_ENTRIES= 4_096;

    /** Ein hochgeladenes Bild samt Größe für die Buchführung des Speichers. */
    private record Entry(Identifier id, int pixels) {}

    /** Zugriffsgeordnete Caches, damit die am längsten ungenutzten Einträge zuerst verdrängt werden. */
    private static final Map<Long, Entry> MASKS= new LinkedHashMap<>(256, 0.75f, true);
    private static final Map<Long, Entry> GRADIENTS= new LinkedHashMap<>(64, 0.75f, true);
    private static final Map<String, Entry> LAYERS= new LinkedHashMap<>(256, 0.75f, true);

    private static final Map<String, Identifier> SHAPES = new HashMap<>();

    private static long pixels;
    private static int counter, created;
    /**
     * Setting the bidding.ui.textures property to anything but true (case ignored) starts in
     * fallback mode.
     */
    private static boolean broken = !Boolean.parseBoolean(System.getProperty("bidding.ui.textures", "true"));

    private UiTextures() {}

    /** Maske mit dem Standardradius 3. */
    public static boolean mask(GuiGraphicsExtractor g, int kind, int x, int y, int w, int h, int color) {
        return mask(g, kind, x, y, w, h, color, UiCanvas.RADIUS);
    }

    /** Maske mit einstellbarem Eckradius. */
    public static boolean mask(GuiGraphicsExtractor g, int kind, int x, int y, int w, int h, int color, int radius) {
        // A fully transparent colour or an empty size counts as drawn.
        if (color>>>24 == 0 || w <= 0 || h <= 0)
            return true;     // nichts zu sehen. Erledigt.
        // The crown ignores radius and uses the unfiltered pixel mask.
        if (kind == MASK_CROWN)
            return pixelMask(g, kind, x, y, w, h, color);

        // The supersampling factor follows the GUI scale and is clamped to 1..6 so it fits the
        // 4-bit ss field in the mask keys.
        int ss = Math.max(1, Math.min(6, UiDraw.guiScale()));
        // The radius is held to at least 1 and at most half the shorter side, so opposite corners
        // never overlap. Example: w=10, h=5 limits r to 2.
        int r = Math.max(1, Math.min(radius, Math.min(w, h) / 2));
        // Glow adds 3 pixels of margin on every side: a 20×10 box becomes a 26×16 texture drawn at
        // x-3, y-3.
        int tw = kind == MASK_GLOW ? w + 6 : w, th = kind == MASK_GLOW ? h + 6 : h;
        // The long cast keeps the product from overflowing. Example: tw=100, th=40, ss=3 gives
        // 300*120 = 36000 samples.
        long samples = (long) tw * ss * th * ss;
        // Filled rects use one texture whenever the sample count fits. Outlines and glows also
        // need tw*th within MAX_THIN_AREA, which is 90000 unless the bidding.ui.thinArea property
        // sets another value.
        if (samples <= MAX_SINGLE_TEXELS && (kind == MASK_ROUND_RECT || (long) tw * th <= MAX_THIN_AREA)) {
            Identifier id = smoothMask(kind, tw, th, ss, r);
            if (id == null)
                return false;
            int dx = kind == MASK_GLOW ? x - 3 : x, dy = kind == MASK_GLOW ? y - 3 : y;
            // Die Textur ist um ss überabgetastet und wird auf die Zielgröße verkleinert.
            g.blit(RenderPipelines.GUI_TEXTURED, id, dx, dy, 0, 0, tw, th, tw * ss, th * ss, tw*ss, th*ss, color);
            return true;
        }

        // Zu groß für eine einzelne Textur: Mittelteil als Rechtecke, Ecken aus einer kleinen Ecktextur.
        if (kind == MASK_ROUND_RECT)
            return slicedRect(g,x,y,w,h,color,r,ss);
        if (kind == MASK_ROUND_OUTLINE)
            return slicedOutline(g,x,y,w,h,color,r,ss);
        // A glow too large for one texture has no sliced form, so false sends the caller to its
        // fallback.
        return false;
    }

    /** Gerundete Fläche aus drei Rechtecken und vier Ecken. */
    private static boolean slicedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int r, int ss) {
        Identifier id = cornerTexture(10, r, ss);
        if (id == null)
            return false;
        // The top and bottom bands span between the corners and the middle band spans the full
        // width. Example: w=50, h=20, r=4 gives 42×4, 50×12 and 42×4.
        g.fill(x + r, y, x + w - r, y + r, color);
        g.fill(x, y + r, x + w, y + h - r, color);
        g.fill(x + r, y + h - r, x + w - r, y + h, color);
        corners(g,id,x,y,w,h,r,ss,color);
        return true;
    }

    private static boolean slicedOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int r, int ss) {
        Identifier id = cornerTexture(11, r, ss);
        if (id == null)
            return false;
        // These are one-pixel edges between the corners. The corner ring is ss samples thick,
        // which is also one GUI pixel.
        g.fill(x + r, y, x + w - r, y + 1, color);
        g.fill(x + r, y + h - 1, x + w - r, y + h, color);
        g.fill(x, y + r, x + 1, y + h - r, color);
        g.fill(x + w - 1, y + r, x + w, y + h - r, color);
        corners(g,id,x,y,w,h,r,ss,color);
        return true;
    }

    private static void corners(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int r, int ss, int color) {
        // Each quarter of the corner texture is q = r*ss texels wide. Example: r=4, ss=2 gives 8×8
        // quarters in a 16×16 texture, each drawn as 4×4 GUI pixels.
        int q = r * ss, tex=2*q;
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, r, r, q, q, tex, tex, color);
        g.blit(RenderPipelines.GUI_TEXTURED, id, x + w - r, y, q, 0, r, r, q, q, tex, tex, color);
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y + h - r, 0, q, r, r, q, q, tex, tex, color);
        g.blit(RenderPipelines.GUI_TEXTURED, id, x + w - r, y + h - r, q, q, r, r, q, q, tex, tex, color);
    }

    /** Ungefilterte Pixelmaske (etwa die Krone), höchstens {@link #MAX_MASK} groß. */
    private static boolean pixelMask(GuiGraphicsExtractor g, int kind, int x, int y, int w, int h, int color) {
        if (w > MAX_MASK || h > MAX_MASK)
            return false;
        Identifier id = maskTexture(kind, w, h);
        if (id == null)
            return false;
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, w, h, w, h, color);
        return true;
    }

    /** Waagerechter Verlauf von {@code left} nach {@code right}. */
    public static boolean hGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int left, int right) {
        if (w <= 0 || h <= 0)
            return true;
        // Example: left alpha 64 and right alpha 128 give a = 128. The strip stores 128 and 255,
        // and the draw colour's alpha 128 scales them back to about 64 and 128. When a is 0
        // nothing is visible, so this counts as drawn.
        int la=left>>>24, ra=right>>>24, a=Math.max(la, ra);
        if (a == 0)
            return true;
        // Alpha auf den größeren Wert normieren; das Gesamtalpha kommt über die Zeichenfarbe hinzu.
        int l=UiDraw.withAlpha(left, Math.round(la*255f/a)), r=UiDraw.withAlpha(right, Math.round(ra*255f/a));
        Identifier id = gradientTexture(l, r);
        if (id == null)
            return false;
        // The whole 64×1 strip is stretched over w×h. The tint is white with the common alpha a.
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, GRADIENT_W, 1, GRADIENT_W, 1, a<<24 | 0xffffff);
        return true;
    }

    /** Gefüllter Kreis mit weich abgesetztem Rand. */
    public static boolean disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        return ellipse(g,cx,cy,r,r,color);
    }

    /** Gefüllte Ellipse mit den Halbachsen {@code rx} und {@code ry}. */
    public static boolean ellipse(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int color) {
        if (rx < 1 || ry < 1)
            return false;
        // The cache is keyed by name alone, so the first size and shader registered under a name
        // are used from then on.
        Identifier id = shape("disc", DISC_SIZE, (x,y) -> x * x + y * y <= 1 ? -1 : 0);
        if (id == null)
            return false;
        // A width of 2r+1 puts cx in the middle pixel; the full texture is scaled to that size.
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - rx, cy - ry, 0, 0, 2 * rx + 1, 2 * ry + 1,
                DISC_SIZE, DISC_SIZE, DISC_SIZE, DISC_SIZE, color);
        return true;
    }

    /** Weicher Lichtfleck. */
    public static boolean spot(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        return spot(g,cx,cy,r,r,color);
    }

    /** Weicher Lichtfleck mit unabhängigen Halbachsen. */
    public static boolean spot(GuiGraphicsExtractor g, int cx, int cy, int rx, int ry, int color) {
        // Unlike ellipse, a radius below 1 counts as drawn here.
        if (rx < 1 || ry < 1)
            return true;
        Identifier id = shape("spot", SPOT_SIZE, (x,y) -> {
            double d = Math.sqrt(x * x + y * y);
            if (d >= 1.0)
                return 0;
            // Falls from 255 at the centre to 0 at the rim; dividing by 1 - 0.945^6 makes d = 0
            // reach exactly 255. At d = 0.5 the ratio is 0.156/0.288 ≈ 0.542, giving alpha 138.
            int a = (int) Math.round(255 * (1 - Math.pow(0.945, 6 * (1 - d))) / (1 - Math.pow(0.945, 6)));
            return a << 24 | 0xffffff;
        });
        if (id == null)
            return false;
        g.blit(RenderPipelines.GUI_TEXTURED, id, cx - rx, cy - ry, 0, 0, 2 * rx + 1, 2 * ry + 1,
                SPOT_SIZE, SPOT_SIZE, SPOT_SIZE, SPOT_SIZE, color);
        return true;
    }

    /** Vorberechnete Ebene unter {@code key}. Der {@code painter} zeichnet nur beim ersten Mal; danach ist
        alles eine einzige Bildzeichnung. */
    public static boolean layer(GuiGraphicsExtractor g, String key, int x, int y, int w, int h, Painter painter) {
        return layer(g,key,x,y,w,h,-1,painter);
    }

    /** Ebene, beim Zeichnen mit {@code tint} eingefärbt. */
    public static boolean layer(GuiGraphicsExtractor g, String key, int x, int y, int w, int h,int tint, Painter painter) {
        // Lookup is by key alone. The painter runs only on a miss, and a cached image is drawn
        // whatever w and h are passed later.
        if (w <= 0 || h <= 0||tint>>>24==0)
            return true;
        if (w > 2048 || h > 2048)
            return false;               // Übergroß: lieber unmittelbar zeichnen, statt den Speicher zu belasten
        Identifier id = layerTexture(key, w, h, painter);
        if (id == null)
            return false;
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, w, h, w, h, tint);
        return true;
    }

    @FunctionalInterface public interface Painter {
        /** Zeichnet die Ebene in die Leinwand. */
        void paint(UiCanvas canvas);
    }

    @FunctionalInterface public interface Shader {
        /** Liefert `0xAARRGGBB` für eine Position in einem Koordinatensystem von `-1..1`. */
        int argb(double x, double y);
    }

    // --- Zubereitung -----------------------------------------------------------------------------------------

    private static @Nullable Identifier maskTexture(int kind, int w, int h) {
        // Only the crown reaches this method, through pixelMask, which rejects sides above 1024,
        // so w and h fit their 20-bit fields.
        long key = (long) kind << 40 | (long) w <<20| h;
        Entry e = MASKS.get(key);
        if (e != null)
            return e.id();
        if (broken)
            return null;

        UiCanvas c = new UiCanvas(w, h);
        int white = -1;
        switch (kind) {
            case MASK_ROUND_RECT -> c.roundRect(0, 0, w, h, white);
            case MASK_ROUND_OUTLINE -> c.roundOutline(0, 0, w, h, white);
            case MASK_GLOW -> {
                // Innen voller Ring, nach außen schwächer werdende Ringe.
                c.roundOutline(2, 2, w - 4, h - 4, white);
                c.roundOutline(1, 1, w - 2, h - 2, 0x80FFFFFF);
                c.roundOutline(0, 0, w, h, 0x40FFFFFF);
            }
            case MASK_CROWN -> paintCrown(c, w, h);
            default -> { return null; }
        }
        Identifier id = upload(c, false);
        if (id == null)
            return null;
        MASKS.put(key,new Entry(id,w*h));
        account(w*h);
        return id;
    }

    /** Überabgetastete Maske aus dem vorzeichenbehafteten Abstand jeder Abtastung zur gerundeten Fläche. */
    private static @Nullable Identifier smoothMask(int kind, int w, int h, int ss, int r) {
        // Bit fields: kind from bit 56, ss (at most 6) from bit 52, r from bit 44, w from bit 22,
        // h in the low 22 bits. The sample limit keeps tw*th at or below 160000, so w, h and r fit
        // their fields. Corner keys have kinds 10 and 11 with w and h zero, and crown keys set
        // nothing above bit 42, so the shared MASKS map keeps all three apart.
        long key = (long) kind << 56 | (long) ss << 52 | (long) r << 44 | (long) w << 22 | h;
        Entry e = MASKS.get(key);
        if (e != null)
            return e.id();
        if (broken)
            return null;
        int tw = w * ss, th = h * ss;
        UiCanvas c = new UiCanvas(tw, th);
        // For glow, the box sits 3 GUI pixels in from each texture edge, matching the margin added
        // in mask.
        double inset = kind == MASK_GLOW ? 3.0 * ss : 0;
        double hw = (tw - 2 * inset) / 2, hh = (th - 2 * inset) / 2, cx = tw / 2.0, cy = th / 2.0;
        double rr = (double) r * ss, thickness = ss;

        for (int py = 0; py < th; py++)
            for (int px = 0; px < tw; px++) {
                double sd = roundedBoxDistance(px + 0.5 - cx, py + 0.5 - cy, hw, hh, rr);
                double a = switch (kind) {
                    // A sample centred on the edge gets half coverage; at sd ≤ -0.5 the sample is
                    // fully inside.
                    case MASK_ROUND_RECT -> clamp01(0.5 - sd);
                    // The outer edge lies at sd = 0 and the inner edge at sd = -thickness, giving
                    // a ring one GUI pixel wide.
                    case MASK_ROUND_OUTLINE -> clamp01(0.5 - sd)*clamp01(sd+thickness+0.5);
                    // Dividing sd by ss converts it to GUI pixels. The second factor keeps the
                    // glow off the inside of the box.
                    case MASK_GLOW -> glowAlpha(sd / ss) * clamp01(sd + 0.5);
                    default -> 0.0;
                };
                if (a > 0) c.px[py * tw + px] = (int)Math.round(a * 255) << 24 | 0xffffff;
            }
        Identifier id = upload(c, true);
        if (id == null)
            return null;
        MASKS.put(key, new Entry(id, tw * th));
        account(tw * th);
        return id;
    }

    /** Kreis, dessen vier Viertel die Ecken liefern; Art 10 gefüllt, Art 11 als Ring. */
    private static @Nullable Identifier cornerTexture(int kind, int r, int ss) {
        long key = (long) kind << 56 | (long) ss << 52 | (long) r << 44;
        Entry e = MASKS.get(key);
        if (e != null)
            return e.id();
        if (broken)
            return null;

        int size = 2 * r * ss;
        UiCanvas c = new UiCanvas(size, size);
        double center = size / 2.0, rr = (double) r * ss;
        for(int py=0;py<size;py++)
            for(int px=0;px<size;px++){
                double sd = Math.hypot(px + 0.5 - center, py + 0.5 - center) - rr;
                double a = kind == 10 ? clamp01(0.5 - sd) : clamp01(0.5 - sd) * clamp01(sd + ss + 0.5);
                if (a>0)c.px[py*size+px]=(int)Math.round(a*255)<<24|0xffffff;
            }
        Identifier id = upload(c, true);
        if (id==null)
            return null;
        MASKS.put(key,new Entry(id,size*size));
        account(size*size);
        return id;
    }

    /** Vorzeichenbehafteter Abstand zur gerundeten Fläche. Negativ innen, positiv außen. */
    private static double roundedBoxDistance(double px, double py, double halfW, double halfH, double r) {
        double dx = Math.abs(px) - (halfW - r);
        double dy = Math.abs(py) - (halfH - r);
        // Example: half extents 10 and 5, r = 2, at the centre point: dx=-8 and dy=-3, so the
        // result is 0 + (-3) - 2 = -5, the distance to the nearer long edge.
        return Math.hypot(Math.max(dx, 0), Math.max(dy, 0)) + Math.min(Math.max(dx, dy), 0) - r;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }

    /** Scheinstärke über dem Abstand außerhalb der Fläche: bis 0,5 voll, danach abklingend. */
    private static double glowAlpha(double d) {
        if (d <= 0)
            return 0;
        // Examples: d = 1.5 gives 0.5, d = 2.5 gives 0.25 * 0.5 = 0.125, and from d = 3 on the
        // result is 0.
        double a = d <= 0.5 ? 1 : Math.pow(2, 0.5 - d);
        return a * clamp01(3 - d);      // ab Abstand 3 ausgeblendet
    }

    /** Krone: Bodenleiste und drei Spitzen, die mittlere etwas höher. */
    private static void paintCrown(UiCanvas c,int w,int h){
        // Example w=12, h=8: spike is 2, the base covers rows 6–7, the side spikes cover rows 3–5
        // at x 0–1 and 10–11, and the middle spike covers rows 2–5 at x 4–7.
        int bottom=h,cx=w/2;
        // Der Kronboden.
        c.fill(0,bottom-2,w,bottom,0xFFFFFFFF);
        // Die seitlichen Spitzen und die mittlere etwas höher.
        int spike=Math.max(1,w/6);
        c.fill(0,bottom-5,spike,bottom-2,0xFFFFFFFF);c.fill(cx-spike/2-1,bottom-6,cx+spike/2+1,bottom-2,0xFFFFFFFF);c.fill(w-spike,bottom-5,w,bottom-2,0xFFFFFFFF);
    }

    private static @Nullable Identifier gradientTexture(int l, int r) {
        // Masking r keeps a negative colour from sign-extending over l's bits in the upper half.
        long key = (long) l << 32 | (r & 0xFFFFFFFFL);
        Entry e = GRADIENTS.get(key);
        if (e != null)
            return e.id();
        if (broken)
            return null;
        UiCanvas c = new UiCanvas(GRADIENT_W, 1);
        for (int i = 0; i < GRADIENT_W; i++)
            c.px[i] = UiDraw.lerpColor(l, r, i / (float) (GRADIENT_W - 1));
        Identifier id = upload(c, true);
        if (id == null)
            return null;
        GRADIENTS.put(key, new Entry(id, GRADIENT_W));
        account(GRADIENT_W);
        return id;
    }

    private static @Nullable Identifier layerTexture(String key, int w, int h, Painter painter) {
        Entry e = LAYERS.get(key);
        if (e != null)
            return e.id();
        if (broken)
            return null;
        UiCanvas c = new UiCanvas(w, h);
        painter.paint(c);
        Identifier id = upload(c, false);
        if (id == null)
            return null;
        LAYERS.put(key, new Entry(id, w * h));
        account(w * h);
        return id;
    }

    private static @Nullable Identifier shape(String name, int size, Shader f) {
        Identifier cached = SHAPES.get(name);
        if (cached != null)
            return cached;
        if (broken)
            return null;

        UiCanvas c = new UiCanvas(size, size);
        for (int py= 0; py<size; py++)
            for (int px = 0; px < size; px++)
                c.px[py * size + px] = sample(f, px, py, size, size);
        Identifier id = upload(c, true);
        if (id != null)
            SHAPES.put(name, id);
        return id;
    }

    private static int sample(Shader f, int px, int py, int w, int h) {
        double a = 0, cr = 0, cg = 0, cb = 0;
        for (int sy = 0; sy < 2; sy++)
            for (int sx = 0; sx < 2; sx++) {
                // Sample centres sit at a quarter and three quarters of each pixel and are mapped
                // to -1..1. For size 128, pixel 0 gives x = 0.25/128*2-1 ≈ -0.996.
                double x = (px + 0.25 + sx * 0.5) / w * 2 - 1, y = (py + 0.25 + sy * 0.5) / h * 2 - 1;
                int c = f.argb(x, y);
                double ca = (c >>> 24) / 255.0;     // Farben alphagewichtet mitteln
                a += ca;
                cr += ca * ((c >> 16) & 255);
                cg += ca * ((c >> 8) & 255);
                cb += ca * (c & 255);
            }
        if (a <= 0)
            return 0;
        a /= 4;
        // Colour is divided by the summed alpha, so transparent samples do not darken the edge.
        // Two opaque white and two transparent samples give alpha 128 with colour still 255.
        int ai = (int) Math.round(a * 255), ri = (int) Math.round(cr / (a * 4)), gi = (int) Math.round(cg / (a * 4)), bi = (int) Math.round(cb / (a * 4));
        return ai << 24 | ri << 16 | gi << 8 | bi;
    }

    private static @Nullable Identifier upload(UiCanvas c, boolean smooth) {
        if (broken)
            return null;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getTextureManager() == null)
                return null;
            // Jede Textur erhält einen eigenen NativeImage-Puffer.
            NativeImage img = new NativeImage(c.w, c.h, false);
            for (int y = 0; y < c.h; y++)
                for (int x = 0; x < c.w; x++)
                    img.setPixel(x, y, c.px[y * c.w + x]);
            // counter only grows, so a released id is never handed out again.
            Identifier id = Identifier.fromNamespaceAndPath("bidding", "ui/" + counter++);
            // Supersampled masks, corners, gradients and shapes are linear-filtered so they scale
            // smoothly. The crown and layers stay nearest-neighbour.
            mc.getTextureManager().register(id, smooth ? new SmoothTexture(id::toString, img) : new PixelTexture(id::toString, img));
            created++;
            return id;
        } catch (RuntimeException | LinkageError e) {
            broken = true;
            BiddingModClient.LOGGER.warn("[Bidding] Vorberechnete Grafiken nicht verfügbar – einfache Darstellung.", e);
            return null;
        }
    }

    /** Rechnet den Speicher auf; wird die Grenze überschritten, werden die am längsten ungenutzten Bilder
     *  freigegeben. */
    private static void account(int added) {
        pixels += added;
        if (pixels <= MAX_PIXELS && MASKS.size() + LAYERS.size() + GRADIENTS.size() <= MAX_ENTRIES)
            return;
        Minecraft mc = Minecraft.getInstance();
        // Zuerst die Verläufe, dann die Ebenen, dann die Masken schneiden, jede Tabelle höchstens um die Hälfte.
        for (Map<?, Entry> map : List.of(GRADIENTS, LAYERS, MASKS)) {
            Iterator<Entry> it = map.values().iterator();
            int keep=map.size()/2;
            // Stops as soon as both limits hold again. Gradients go first, then layers, then masks, and each
            // map loses at most half its entries per call: 300 layers keep at least 150. Access
            // order makes the iterator start at the least recently used entry.
            while ((pixels > MAX_PIXELS || MASKS.size() + LAYERS.size() + GRADIENTS.size() > MAX_ENTRIES) && it.hasNext() && map.size()>keep) {
                Entry e = it.next();
                it.remove();
                pixels -= e.pixels();
                if (mc != null && mc.getTextureManager() != null)
                    mc.getTextureManager().release(e.id());
            }
        }
    }

    /**
     * Counts every upload; released textures are not subtracted.
     */
    public static int createdCount() {
        return created;
    }

    /** Für Tests: erzwingt den Rückfall-Pfad. */
    static void disableForTests() {
        broken = true;
    }

    /** Ungefilterte Textur (nächster Nachbar). */
    private static final class PixelTexture extends DynamicTexture {
        PixelTexture(Supplier<String> name, NativeImage image) {
            super(name,image);
            // Clamp-to-edge keeps filtering from blending in texels from the opposite edge.
            sampler=RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }
    }

    /** Linear gefilterte Textur. */
    private static final class SmoothTexture extends DynamicTexture {
        SmoothTexture(Supplier<String> name, NativeImage image) {
            super(name,image);
            sampler=RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
