/*
 * Places GUI-style panels in the world and draws them: static helpers pick a panel's position,
 * height and scale by ray-casting and scanning block collision shapes around the player, and
 * instance methods draw rectangles, gradients, shapes, sprites, text, skins and items through a
 * SubmitNodeCollector. A caller picks a placement, calls beginPanel to push a camera-relative
 * panel transform, issues draw calls back to front, then calls endPanel to pop it. Each primitive
 * takes its own order layer with a small z step, so later draws sit in front of earlier ones. A
 * static concurrent map of board positions lets avoidOtherBoards shift a panel sideways away from
 * other recent boards, and raycastPanel turns a look ray back into panel pixel coordinates using
 * the same yaw and scale math as beginPanel.
 */
package de.dormefen.bidding.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.dormefen.bidding.compat.McCompat;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * 3D immediate-mode canvas for rendering GUI-like panels in world space.
 *
 * Wraps {@link SubmitNodeCollector#submitCustomGeometry} to draw rectangles, gradients,
 * text, and items directly in 3D space via a PoseStack. Use for holograms, floating
 * panels, and billboards that should look like GUI elements but live in the world.
 */
public final class WorldPanelCanvas {
    /**
     * Light value set on every vertex and passed to every text and item submit, so all panel
     * content gets the same lighting wherever the panel stands.
     */
    public static final int FULL_LIGHT = 0x00F000F0;

    /**
     * World blocks per panel pixel at scale 1; a 200-pixel-wide panel is 200 * 0.025 = 5 blocks
     * wide at scale 1 and 2.5 blocks at scale 0.5.
     */
    public static final float PIXEL_TO_WORLD = 0.025F;
    /**
     * Depth offset per order layer in panel units; layer 3 sits at -0.03, and beginPanel's scale
     * multiplies this again, so at scale 1 that is only 0.03 * 0.025 = 0.00075 blocks.
     */
    public static final float LAYER_Z_STEP = -0.01F;

    /**
     * Texture sampled by drawShimmerVitrine through the text render type for its two scrolling
     * overlay quads.
     */
    private static final Identifier GLINT_TEXTURE = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");

    /**
     * Colors drawConfetti cycles through by particle index modulo the array length.
     */
    private static final int[] CONFETTI_PALETTE = {
            0xFFFFD700, 0xFFFF3366, 0xFF38BDF8, 0xFF4ADE80, 0xFFE879F9, 0xFFFB923C, 0xFFFACC15, 0xFF22D3EE,
    };

    /**
     * Suit stamps for drawPlayingCard as rows of '#' (filled) and '.' (empty), drawn by
     * drawSprite; each row is seven characters, and the card centers the stamp from the first
     * row's length and the row count.
     */
    private static final String[][] CARD_SUIT_SPRITES = {
            {
                    ".##.##.",
                    "#######",
                    "#######",
                    ".#####.",
                    "..###..",
                    "...#..."
            },
            {
                    "...#...",
                    "..###..",
                    ".#####.",
                    "..###..",
                    "...#..."
            },
            {
                    "...#...",
                    "..###..",
                    ".#####.",
                    "#######",
                    "..#.#..",
                    ".#####."
            },
            {
                    "..###..",
                    ".#####.",
                    "..###..",
                    "#######",
                    "..#.#..",
                    ".#####."
            }
    };

    /**
     * Last reported state of one board; updatedAtMs is wall-clock time, and avoidOtherBoards
     * ignores entries older than 3000 ms.
     */
    private record BoardStatus(boolean enabled, boolean activeEvent, double x, double y, double z, long updatedAtMs) {}
    /**
     * Keyed by the trimmed, lower-cased board id and shared by every canvas; entries are only ever
     * put or overwritten, never removed, so stale boards are skipped by age instead of being
     * deleted.
     */
    private static final Map<String, BoardStatus> BOARD_STATES = new ConcurrentHashMap<>();
    /**
     * Volatile so a focus set on one thread is seen by readers on another; only setFocusedBoard
     * writes it, always in normalized form.
     */
    private static volatile String focusedBoardId = "auction";

    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;
    private final Font font;
    /**
     * One render state per canvas, cleared and refilled on each drawItemStack call.
     */
    private final TrackingItemStackRenderState itemRenderState = new TrackingItemStackRenderState();
    /**
     * Order layer the next primitive uses; beginPanel resets it to 0, and nextLayer, setLayer and
     * drawItemStack move it.
     */
    private int currentLayer = 0;

    /**
     * Keeps the caller's pose stack, collector and font; every draw call pushes geometry into this
     * collector under this pose stack's current transform.
     */
    public WorldPanelCanvas(PoseStack poseStack, SubmitNodeCollector collector, Font font) {
        this.poseStack = poseStack;
        this.collector = collector;
        this.font = font;
    }

    /** Convenience overload — the Minecraft instance is not required. */
    public WorldPanelCanvas(Minecraft mc, PoseStack poseStack, SubmitNodeCollector collector, Font font) {
        this(poseStack, collector, font);
    }

    public PoseStack poseStack() { return poseStack; }
    public Font font() { return font; }

    /**
     * Null or blank ids are ignored so the previous focus stays; trimming and lower-casing with
     * the root locale makes "  Auction " and "auction" the same key, matching updateBoardState.
     */
    public static void setFocusedBoard(String boardId) {
        if (boardId == null || boardId.isBlank()) return;
        focusedBoardId = boardId.trim().toLowerCase(Locale.ROOT);
    }
    public static String getFocusedBoard() { return focusedBoardId; }

    /**
     * A later call for the same normalized id replaces the earlier entry and restamps it with the
     * current time; null or blank ids are ignored.
     */
    public static void updateBoardState(String boardId, boolean enabled, boolean activeEvent, double x, double y, double z) {
        if (boardId == null || boardId.isBlank()) return;
        String key = boardId.trim().toLowerCase(Locale.ROOT);
        BOARD_STATES.put(key, new BoardStatus(enabled, activeEvent, x, y, z, System.currentTimeMillis()));
    }

    /**
     * Returns true for every call; none of the arguments change the result.
     */
    public static boolean shouldRenderBoard(String boardId, boolean thisBoardActiveEvent, double x, double y, double z) {
        return true;
    }

    /**
     * Tries up to seven sideways offsets along the panel's right vector and returns the first
     * whose spot keeps at least one panel width away from every other recent enabled board.
     * Candidates grow outward: 0, one step right, one step left, two right, two left, three right,
     * three left.
     */
    public static SmartPlacement avoidOtherBoards(String boardId, SmartPlacement p, int panelWidth) {
        // A null id becomes "", which no stored key can equal because updateBoardState rejects
        // blank ids, so no entry is skipped as this board's own.
        String myId = boardId == null ? "" : boardId.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // Panel width in blocks, with scale floored at 0.1; e.g. width 200 at scale 1 gives 5
        // blocks and a step of 5.6 blocks.
        double widthWorld = panelWidth * PIXEL_TO_WORLD * Math.max(0.1f, p.scale());
        double step = widthWorld + 0.6; // buffer of 0.6 blocks between boards
        double rad = Math.toRadians(p.yaw());
        // Right vector (-cos yaw, -sin yaw), the same axis beginPanel maps panel +x onto; yaw 0
        // gives (-1, 0).
        double rightX = -Math.cos(rad);
        double rightZ = -Math.sin(rad);

        // Try the original spot first, then alternate right/left by growing steps
        for (int attempt = 0; attempt <= 6; attempt++) {
            // Attempts 0..6 give k = 0, 1, -1, 2, -2, 3, -3: (attempt + 1) / 2 sets the distance
            // and odd attempts go right, even ones left.
            int k = ((attempt + 1) / 2) * (attempt % 2 == 1 ? 1 : -1);
            double nx = p.x() + rightX * step * k;
            double nz = p.z() + rightZ * step * k;
            boolean free = true;
            for (Map.Entry<String, BoardStatus> entry : BOARD_STATES.entrySet()) {
                BoardStatus other = entry.getValue();
                // Skips this board's own entry, disabled boards and boards not updated in the last
                // 3000 ms.
                if (entry.getKey().equals(myId) || other == null || !other.enabled() || (now - other.updatedAtMs()) > 3000) continue;
                double dx = nx - other.x();
                double dz = nz - other.z();
                // Reject any enabled board within physical panel width to prevent overlap
                if (Math.abs(other.y() - p.y()) < 4.0 && Math.sqrt(dx * dx + dz * dz) < widthWorld) {
                    free = false;
                    break;
                }
            }
            if (free) {
                // The unshifted spot returns the same placement object; a shifted one gets x and z
                // rounded to hundredths and keeps y, yaw and scale.
                return k == 0 ? p : new SmartPlacement(Math.round(nx * 100.0) / 100.0, p.y(), Math.round(nz * 100.0) / 100.0, p.yaw(), p.scale());
            }
        }
        // When every candidate conflicts, the original placement is returned unchanged.
        return p;
    }

    /**
     * Squared straight-line distance between two points, without the square root.
     */
    private static double distSq(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Panel center in world coordinates (beginPanel centers the panel on it), yaw in degrees, and
     * scale as a multiplier on PIXEL_TO_WORLD.
     */
    public record SmartPlacement(double x, double y, double z, float yaw, float scale) {}

    /**
     * Smart, world-collision aware placement for world panels.
     * Detects terrain in front of the player and anchors the panel in front of the player,
     * between the nearest floor and ceiling.
     */
    public static SmartPlacement computeSmartPlacement(
            @Nullable Level level,
            @Nullable LocalPlayer player,
            float preferredScale,
            int panelWidth,
            int panelHeight,
            boolean smartFit,
            float preferredDistance) {
        // With no player there is nothing to aim from, so a fixed spot at y 64 facing yaw 0 is
        // returned, scale floored at 0.4; the level is not consulted.
        if (player == null) {
            return new SmartPlacement(0.0, 64.0, 0.0, 0.0f, Math.max(0.4f, preferredScale));
        }
        float yaw = player.getYRot();
        double rad = Math.toRadians(yaw);
        // Horizontal forward and right directions from the player's yaw
        Vec3 forward = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        Vec3 right = new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
        Vec3 eye = player.getEyePosition();

        // Find a safe forward distance by raycasts from several origins
        double nominalDist = preferredDistance > 0.5f ? preferredDistance : (3.2 * Math.max(0.65f, preferredScale));
        double effectiveDist = nominalDist;
        if (level != null) {
            // Eye, 0.45 blocks to each side and 0.55 below: a wall that one ray misses can still
            // be caught by another.
            Vec3[] forwardOrigins = {
                    eye,
                    eye.add(right.scale(-0.45)),
                    eye.add(right.scale(0.45)),
                    eye.subtract(0.0, 0.55, 0.0)
            };
            double minHitDist = Double.POSITIVE_INFINITY;
            for (Vec3 origin : forwardOrigins) {
                // Rays reach 0.6 blocks past the nominal distance so a wall just behind the
                // nominal spot still pulls the panel in.
                Vec3 rayEnd = origin.add(forward.scale(nominalDist + 0.6));
                // Collides with block collision shapes only, ignores fluids, and passes the player
                // as the context entity.
                BlockHitResult hit = level.clip(new ClipContext(
                        origin,
                        rayEnd,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player));
                // Misses are ignored; the closest block hit over all four origins wins.
                if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                    double hitDist = origin.distanceTo(hit.getLocation());
                    if (hitDist < minHitDist) minHitDist = hitDist;
                }
            }
            if (minHitDist < Double.POSITIVE_INFINITY) {
                // Place panel right before the closest wall/collision, leaving 0.45 blocks safety
                effectiveDist = Math.max(1.35, minHitDist - 0.45);
            }
        }

        // Forward target at eye height; only x and z are fixed here, y is chosen after the floor
        // and ceiling scans.
        double targetX = eye.x + forward.x * effectiveDist;
        double targetZ = eye.z + forward.z * effectiveDist;
        // 6.0 stands for "no wall within the 6-block side probes" and also feeds the width fit
        // below.
        double leftClearDist = 6.0;
        double rightClearDist = 6.0;
        if (level != null) {
            Vec3 boardCenter = new Vec3(targetX, eye.y, targetZ);
            // Side rays start at the provisional panel center, not the eye, so they measure the
            // room where the panel will stand.
            BlockHitResult hitLeft = level.clip(new ClipContext(
                    boardCenter,
                    boardCenter.add(right.scale(-6.0)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            if (hitLeft != null && hitLeft.getType() == HitResult.Type.BLOCK) {
                leftClearDist = boardCenter.distanceTo(hitLeft.getLocation());
            }
            BlockHitResult hitRight = level.clip(new ClipContext(
                    boardCenter,
                    boardCenter.add(right.scale(6.0)),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            if (hitRight != null && hitRight.getType() == HitResult.Type.BLOCK) {
                rightClearDist = boardCenter.distanceTo(hitRight.getLocation());
            }
            // Re-center horizontally if space on one side is much narrower than the other
            double lateralShift = (rightClearDist - leftClearDist) * 0.5;
            lateralShift = Mth.clamp(lateralShift, -0.65, 0.65);
            targetX += right.x * lateralShift;
            targetZ += right.z * lateralShift;
        }

        // Starting scale, floored at 0.4; smart fit below may lower it but never below 0.4 and
        // never above the preference.
        float chosenScale = Math.max(0.4f, preferredScale);
        double baseWorldW = panelWidth * PIXEL_TO_WORLD;
        double baseWorldH = panelHeight * PIXEL_TO_WORLD;

        // Floor starts at the player's feet and only rises, so ground below the feet never lowers
        // it.
        double highestFloor = player.getY();
        // Positive infinity means no ceiling found; later steps test for it before using it.
        double lowestCeiling = Double.POSITIVE_INFINITY;

        if (level != null) {
            // Scan vertical column at 3 points across board width
            double[] probeOffsets = {-0.45, 0.0, 0.45};
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            for (double offsetFactor : probeOffsets) {
                // Probe columns sit at the center and at 0.45 of a spread capped at 1.8 blocks; a
                // 200-pixel panel at scale 1 has a spread of min(1.8, 2.0) = 1.8, so the outer
                // probes are 0.81 blocks from center.
                double px = targetX + right.x * (Math.min(1.8, baseWorldW * 0.4 * chosenScale) * offsetFactor);
                double pz = targetZ + right.z * (Math.min(1.8, baseWorldW * 0.4 * chosenScale) * offsetFactor);
                int bx = Mth.floor(px);
                int bz = Mth.floor(pz);

                // Find floor (scan down from slightly under camera)
                int scanFloorStart = Mth.floor(eye.y - 0.35);
                int scanFloorEnd = Mth.floor(player.getY() - 4.0);
                for (int by = scanFloorStart; by >= scanFloorEnd; by--) {
                    mpos.set(bx, by, bz);
                    BlockState st = level.getBlockState(mpos);
                    if (!st.isAir()) {
                        VoxelShape shape = st.getCollisionShape(level, mpos);
                        if (!shape.isEmpty()) {
                            double top = by + shape.max(Direction.Axis.Y);
                            // The top counts only if it is at least 0.3 below the eye and above
                            // the current floor; the scan stops at this block even when its top is
                            // rejected.
                            if (top <= eye.y - 0.30 && top > highestFloor) {
                                highestFloor = top;
                            }
                            break;
                        }
                    }
                }

                // Find ceiling (scan up from slightly above camera)
                int scanCeilStart = Mth.ceil(eye.y + 0.35);
                int scanCeilEnd = Mth.ceil(eye.y + 8.0);
                for (int by = scanCeilStart; by <= scanCeilEnd; by++) {
                    mpos.set(bx, by, bz);
                    BlockState st = level.getBlockState(mpos);
                    if (!st.isAir()) {
                        VoxelShape shape = st.getCollisionShape(level, mpos);
                        if (!shape.isEmpty()) {
                            double bottom = by + shape.min(Direction.Axis.Y);
                            if (bottom >= eye.y + 0.30 && bottom < lowestCeiling) {
                                lowestCeiling = bottom;
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (smartFit) {
            // Auto-fit scale horizontally based on clear lateral width
            double clearW = Math.max(1.8, leftClearDist + rightClearDist - 0.4);
            float maxScaleW = (float) (clearW / baseWorldW);

            // Auto-fit scale vertically based on floor-to-ceiling height
            if (lowestCeiling < Double.POSITIVE_INFINITY) {
                // Floor-to-ceiling clearance; rooms of 1.2 blocks or less leave the scale at the
                // floored preference, skipping the width fit as well.
                double roomClearH = lowestCeiling - highestFloor;
                if (roomClearH > 1.2) {
                    // Panel may use the clearance minus 0.35, floored at 1.1; e.g. floor 64 and
                    // ceiling 67 allow 2.65, and a 120-pixel panel (3 blocks tall at scale 1)
                    // allows scale 0.883. Combined with a width limit of 0.42 and preference 1,
                    // the result is 0.42.
                    double maxPanelH = Math.max(1.1, roomClearH - 0.35);
                    float maxScaleH = (float) (maxPanelH / baseWorldH);
                    // Always give a smart advisory auto-scale based on space, but respect the user's preference.
                    float autoScale = Math.min(preferredScale, Math.min(maxScaleH, maxScaleW));
                    chosenScale = Math.max(0.4f, Math.min(preferredScale, autoScale));
                }
            } else {
                // Still fit horizontally
                if (maxScaleW < preferredScale) {
                    chosenScale = Math.max(0.4f, Math.min(preferredScale, maxScaleW));
                }
            }
        }

        // Half the panel height in blocks at the chosen scale, so a smaller scale leaves more room
        // between floor and ceiling.
        double halfH = panelHeight * 0.5 * PIXEL_TO_WORLD * chosenScale;
        // Default center sits 0.05 below the eye.
        double targetY = eye.y - 0.05;
        // Hard constraints: center >= highestFloor + halfH + 0.08, and center <= lowestCeiling - halfH - 0.08
        double minCenterY = highestFloor + halfH + 0.08;
        // Center must keep the panel's lower edge 0.08 above the floor and its upper edge 0.08
        // below any ceiling.
        double maxCenterY = (lowestCeiling < Double.POSITIVE_INFINITY) ? (lowestCeiling - halfH - 0.08) : Double.POSITIVE_INFINITY;

        if (minCenterY <= maxCenterY) {
            // When both limits fit, the eye-level default is pulled just far enough to satisfy
            // them.
            targetY = Mth.clamp(targetY, minCenterY, maxCenterY);
        } else {
            // Constraints overlap! Find the best compromise
            if (lowestCeiling < Double.POSITIVE_INFINITY) {
                // Room is extremely low! Average of floor and ceiling to center vertically
                targetY = (highestFloor + lowestCeiling) * 0.5;
            } else {
                targetY = Math.max(targetY, minCenterY);
            }
        }
        
        // Clamp vertical height to be comfortable around the player's eye line
        targetY = Mth.clamp(targetY, eye.y - 1.4, eye.y + 1.2);

        // Round position and scale to hundredths, yaw to tenths
        targetX = Math.round(targetX * 100.0) / 100.0;
        targetY = Math.round(targetY * 100.0) / 100.0;
        targetZ = Math.round(targetZ * 100.0) / 100.0;
        float finalYaw = Math.round(Mth.wrapDegrees(yaw) * 10.0f) / 10.0f;
        float finalScale = Math.round(chosenScale * 100.0f) / 100.0f;

        return new SmartPlacement(targetX, targetY, targetZ, finalYaw, finalScale);
    }

    /**
     * Helper for renderers computing a final panel center Y by checking collision
     * with the ground and ceiling around the panel.
     */
    public static double computeSafeCenterY(
            @Nullable Level level,
            double x,
            double desiredY,
            double z,
            float yawDegrees,
            float scale,
            int panelWidth,
            int panelHeight) {
        // World blocks per panel pixel at this scale, floored at 0.1.
        float s = PIXEL_TO_WORLD * Math.max(0.1f, scale);
        double halfW = panelWidth * 0.5 * s;
        double halfH = panelHeight * 0.5 * s;

        // Without a level the desired height is returned unchanged and unrounded.
        if (level == null) return desiredY;

        double rad = Math.toRadians(yawDegrees);
        // Right vector of the panel, matching beginPanel and raycastPanel.
        double rightX = -Math.cos(rad);
        double rightZ = -Math.sin(rad);

        // Infinite sentinels mean "no ground" and "no ceiling" until a scan finds one.
        double maxGroundY = Double.NEGATIVE_INFINITY;
        double minCeilY = Double.POSITIVE_INFINITY;

        // Check from specific lateral extremes and center to ensure ground/ceiling clearances
        double[] offsets = {-0.80, -0.40, 0.0, 0.40, 0.80};
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (double factor : offsets) {
            double sx = x + rightX * (halfW * factor);
            double sz = z + rightZ * (halfW * factor);
            int bx = Mth.floor(sx);
            int bz = Mth.floor(sz);

            // Cast downward from desiredY to find ground
            int groundSearchStart = Mth.floor(desiredY - 0.20);
            int groundSearchEnd = Mth.floor(desiredY - halfH - 2.50);
            for (int by = groundSearchStart; by >= groundSearchEnd; by--) {
                mpos.set(bx, by, bz);
                BlockState state = level.getBlockState(mpos);
                if (!state.isAir()) {
                    VoxelShape shape = state.getCollisionShape(level, mpos);
                    if (!shape.isEmpty()) {
                        double blockTop = by + shape.max(Direction.Axis.Y);
                        if (blockTop <= desiredY - 0.15 && blockTop > maxGroundY) {
                            maxGroundY = blockTop;
                        }
                        break;
                    }
                }
            }

            // Cast upward from desiredY to find ceiling
            int ceilSearchStart = Mth.ceil(desiredY + 0.20);
            int ceilSearchEnd = Mth.ceil(desiredY + halfH + 2.50);
            for (int by = ceilSearchStart; by <= ceilSearchEnd; by++) {
                mpos.set(bx, by, bz);
                BlockState state = level.getBlockState(mpos);
                if (!state.isAir()) {
                    VoxelShape shape = state.getCollisionShape(level, mpos);
                    if (!shape.isEmpty()) {
                        double blockBottom = by + shape.min(Direction.Axis.Y);
                        if (blockBottom >= desiredY + 0.15 && blockBottom < minCeilY) {
                            minCeilY = blockBottom;
                        }
                        break;
                    }
                }
            }
        }

        double computedY = desiredY;
        // Center limits keep a 0.06-block gap between the panel edges and the highest ground and
        // lowest ceiling found.
        double minCenterY = (maxGroundY != Double.NEGATIVE_INFINITY) ? maxGroundY + halfH + 0.06 : Double.NEGATIVE_INFINITY;
        double maxCenterY = (minCeilY != Double.POSITIVE_INFINITY) ? minCeilY - halfH - 0.06 : Double.POSITIVE_INFINITY;

        // With both limits, a room too low for the panel puts it on the ground limit, so the lower
        // edge stays clear and the upper edge may reach into the ceiling.
        if (minCenterY != Double.NEGATIVE_INFINITY && maxCenterY != Double.POSITIVE_INFINITY) {
            if (minCenterY <= maxCenterY) {
                computedY = Mth.clamp(desiredY, minCenterY, maxCenterY);
            } else {
                // Room is too low, find a compromise center
                computedY = minCenterY;
            }
        } else if (minCenterY != Double.NEGATIVE_INFINITY) {
            // Ground only: the panel may be raised, never lowered.
            computedY = Math.max(desiredY, minCenterY);
        } else if (maxCenterY != Double.POSITIVE_INFINITY) {
            // Ceiling only: the panel may be lowered, never raised.
            computedY = Math.min(desiredY, maxCenterY);
        }

        // Clamp change to a reasonable bound
        computedY = Mth.clamp(computedY, desiredY - 1.20, desiredY + 1.20);
        return Math.round(computedY * 100.0) / 100.0;
    }

    /**
     * Helper for renderers computing a final uniform scale based on room clearances,
     * including the side walls left and right of the panel.
     */
    public static float computeEffectiveScale(
            @Nullable Level level,
            double x,
            double y,
            double z,
            float yawDegrees,
            float configuredScale,
            int panelWidth,
            int panelHeight,
            boolean smartFit) {
        // Fits to room height first; the width check below starts from that scale and can only
        // lower it further.
        float scale = computeEffectiveScale(level, x, y, z, configuredScale, panelHeight, smartFit);

        // If smart-fit is enabled, check horizontal width constraints (left / right walls)
        // so the panel width (which can be wider than its height) does not clip into walls.
        if (smartFit && level != null && panelWidth > 0) {
            double rad = Math.toRadians(yawDegrees);
            double rightX = -Math.cos(rad);
            double rightZ = -Math.sin(rad);

            double baseW = panelWidth * PIXEL_TO_WORLD;
            double halfH = panelHeight * PIXEL_TO_WORLD * scale * 0.5;
            // Half the panel width plus 0.4 blocks; a 200-pixel panel at scale 1 needs 2.5 + 0.4 =
            // 2.9 blocks each side.
            double maxExtent = baseW * scale * 0.5 + 0.40; // max half-width required at current scale

            // Sample two side-ways rays at 3 samples (center of board, above, below)
            double[] heights = {y - halfH * 0.6, y, y + halfH * 0.6};
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            
            // Starts as "clear to the full extent" and shrinks to the nearest blocked distance on
            // either side.
            double freeHalf = maxExtent;
            // Side -1 walks against the right vector and +1 along it.
            for (int side = -1; side <= 1; side += 2) {
                // Incremental distance check from the panel center up to maxExtent
                for (double d = 0.25; d <= maxExtent; d += 0.125) {
                    boolean blocked = false;
                    for (double hy : heights) {
                        int bx = Mth.floor(x + side * rightX * d);
                        int by = Mth.floor(hy);
                        int bz = Mth.floor(z + side * rightZ * d);
                        mpos.set(bx, by, bz);
                        BlockState st = level.getBlockState(mpos);
                        if (!st.isAir()) {
                            VoxelShape shape = st.getCollisionShape(level, mpos);
                            if (!shape.isEmpty()) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    if (blocked) {
                        freeHalf = Math.min(freeHalf, d);
                        break;
                    }
                }
            }

            // If there are side obstacles, compute a safe maximum horizontal scale:
            // Required horizontal width must be <= freeHalf*2 - margin (0.12)
            if (freeHalf < maxExtent && freeHalf >= 0.50) {
                float fitScale = (float) ((freeHalf * 2.0 - 0.12) / baseW);
                return Math.max(0.35f, Math.min(scale, fitScale));
            }
        }

        return scale;
    }

    /**
     * Helper for renderers that need to compute a scale using only room height.
     */
    public static float computeEffectiveScale(
            @Nullable Level level,
            double x,
            double y,
            double z,
            float configuredScale,
            int panelHeight,
            boolean smartFit) {
        // Every return from this method is floored at 0.35, even with smart fit off.
        if (smartFit && level != null) {
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            double maxFloorY = Double.NEGATIVE_INFINITY;
            double minCeilY = Double.POSITIVE_INFINITY;

            // Scan around x, z in a plus-shaped pattern (center and 1.5 blocks to each side)
            double[][] samplePoints = {
                    {x, z},
                    {x - 1.5, z},
                    {x + 1.5, z},
                    {x, z - 1.5},
                    {x, z + 1.5}
            };

            for (double[] pt : samplePoints) {
                int bx = Mth.floor(pt[0]);
                int bz = Mth.floor(pt[1]);

                // Scan down from y
                for (int by = Mth.floor(y - 0.20); by >= Mth.floor(y - 4.0); by--) {
                    mpos.set(bx, by, bz);
                    BlockState st = level.getBlockState(mpos);
                    if (!st.isAir()) {
                        VoxelShape shape = st.getCollisionShape(level, mpos);
                        if (!shape.isEmpty()) {
                            double top = by + shape.max(Direction.Axis.Y);
                            if (top > maxFloorY) {
                                maxFloorY = top;
                            }
                            break;
                        }
                    }
                }

                // Scan up from y
                for (int by = Mth.ceil(y + 0.20); by <= Mth.ceil(y + 6.0); by++) {
                    mpos.set(bx, by, bz);
                    BlockState st = level.getBlockState(mpos);
                    if (!st.isAir()) {
                        VoxelShape shape = st.getCollisionShape(level, mpos);
                        if (!shape.isEmpty()) {
                            double bottom = by + shape.min(Direction.Axis.Y);
                            if (bottom < minCeilY) {
                                minCeilY = bottom;
                            }
                            break;
                        }
                    }
                }
            }

            // Needs both a floor and a ceiling; otherwise the configured scale is used.
            if (maxFloorY != Double.NEGATIVE_INFINITY && minCeilY != Double.POSITIVE_INFINITY) {
                double clearH = minCeilY - maxFloorY;
                double baseH = panelHeight * PIXEL_TO_WORLD;
                // Only auto-scale if room is too low (clearH is between 0.8 and current scaled height + margin)
                if (clearH > 0.80 && clearH < baseH * configuredScale + 0.20) {
                    float fitScale = (float) ((clearH - 0.20) / baseH);
                    return Math.max(0.35f, Math.min(configuredScale, fitScale));
                }
            }
            return Math.max(0.35f, configuredScale);
        }
        return Math.max(0.35f, configuredScale);
    }

    public void beginPanel(Vec3 cameraPos, double worldX, double worldY, double worldZ,
                           float yawDegrees, float scale, int width, int height) {
        // Pushes a pose that endPanel pops; every beginPanel needs exactly one endPanel or the
        // caller's pose stack stays shifted.
        poseStack.pushPose();
        // Subtracting the camera position in double before casting to float keeps the translation
        // small.
        double relX = worldX - cameraPos.x;
        double relY = worldY - cameraPos.y;
        double relZ = worldZ - cameraPos.z;
        poseStack.translate((float) relX, (float) relY, (float) relZ);
        // Rotate around Y by the panel yaw.
        McCompat.mulPose(poseStack, Axis.YP.rotationDegrees(-yawDegrees));
        float s = PIXEL_TO_WORLD * Math.max(0.1f, scale);
        // Negative x and y scales make panel +x run along that right vector and panel +y run
        // downward in the world, as in GUI coordinates.
        poseStack.scale(-s, -s, s);
        // Shifts by half the size so the world point is the panel center, panel pixel (0, 0) is
        // the top-left corner and (width, height) the bottom-right.
        poseStack.translate(-width / 2.0f, -height / 2.0f, 0.0f);
        // Layer numbering restarts for each panel.
        currentLayer = 0;
    }

    public void endPanel() {
        // Pops the pose pushed by beginPanel; the layer counter is left as it is.
        poseStack.popPose();
    }

    /**
     * Increments before returning, so the first call after beginPanel returns 1; each call yields
     * a layer in front of all earlier ones.
     */
    public int nextLayer() {
        currentLayer++;
        return currentLayer;
    }

    public int currentLayer() {
        return currentLayer;
    }

    /**
     * Negative layers are clamped to 0.
     */
    public void setLayer(int layer) {
        currentLayer = Math.max(0, layer);
    }

    public float zForLayer(int layer) {
        return layer * LAYER_Z_STEP;
    }

    /**
     * Draws on the current layer without taking a new one, so it shares depth with the most recent
     * nextLayer primitive.
     */
    public void fill(float x0, float y0, float x1, float y1, int argb) {
        fill(x0, y0, x1, y1, argb, currentLayer, false);
    }

    /**
     * Fills a rectangle; when doubleSided, also submits a back face with reversed
     * winding, offset by 0.015 behind the front face.
     */
    public void fill(float x0, float y0, float x1, float y1, int argb, boolean doubleSided) {
        fill(x0, y0, x1, y1, argb, currentLayer, doubleSided);
    }

    public void fill(float x0, float y0, float x1, float y1, int argb, int layer, boolean doubleSided) {
        // Fully transparent colors and empty or inverted rectangles draw nothing.
        if ((argb >>> 24) == 0 || x1 <= x0 || y1 <= y0) return;
        float z = zForLayer(layer);
        // Submits one quad as four vertices with the same color and light, under the collector
        // ordered by this layer.
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            vc.addVertex(pose, x0, y0, z).setColor(argb).setLight(FULL_LIGHT);
            vc.addVertex(pose, x0, y1, z).setColor(argb).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1, y1, z).setColor(argb).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1, y0, z).setColor(argb).setLight(FULL_LIGHT);
            if (doubleSided) {
                float backZ = z + 0.015f;
                vc.addVertex(pose, x1, y0, backZ).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x1, y1, backZ).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x0, y1, backZ).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x0, y0, backZ).setColor(argb).setLight(FULL_LIGHT);
            }
        });
    }

    public void fillGradientH(float x0, float y0, float x1, float y1, int colorLeft, int colorRight) {
        fillGradientH(x0, y0, x1, y1, colorLeft, colorRight, currentLayer);
    }

    public void fillGradientH(float x0, float y0, float x1, float y1, int colorLeft, int colorRight, int layer) {
        // Unlike fill, there is no alpha check, since the two colors may differ; both transparent
        // still submits geometry.
        if (x1 <= x0 || y1 <= y0) return;
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            // Left edge vertices take colorLeft and right edge vertices colorRight, so color
            // blends across x only.
            vc.addVertex(pose, x0, y0, z).setColor(colorLeft).setLight(FULL_LIGHT);
            vc.addVertex(pose, x0, y1, z).setColor(colorLeft).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1, y1, z).setColor(colorRight).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1, y0, z).setColor(colorRight).setLight(FULL_LIGHT);
        });
    }

    public void fillGradientV(float x0, float y0, float x1, float y1, int colorTop, int colorBottom) {
        fillGradientV(x0, y0, x1, y1, colorTop, colorBottom, currentLayer);
    }

    public void fillGradientV(float x0, float y0, float x1, float y1, int colorTop, int colorBottom, int layer) {
        if (x1 <= x0 || y1 <= y0) return;
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            // Top edge vertices take colorTop and bottom edge vertices colorBottom, so color
            // blends down y only.
            vc.addVertex(pose, x0, y0, z).setColor(colorTop).setLight(FULL_LIGHT);
            vc.addVertex(pose, x0, y1, z).setColor(colorBottom).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1, y1, z).setColor(colorBottom).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1, y0, z).setColor(colorTop).setLight(FULL_LIGHT);
        });
    }

    public void outline(float x, float y, float w, float h, float t, int argb) {
        outline(x, y, w, h, t, argb, currentLayer);
    }

    public void outline(float x, float y, float w, float h, float t, int argb, int layer) {
        // Top and bottom strips span the full width and the side strips fit between them, so
        // corners are drawn once and translucent borders keep even alpha; e.g. w 10, h 6, t 1
        // gives two 10x1 and two 1x4 strips. When 2t is at least h, addRect drops the side strips.
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0 || t <= 0) return;
        float x1 = x + w;
        float y1 = y + h;
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            addRect(vc, pose, x, y, x1, y + t, z, argb);
            addRect(vc, pose, x, y1 - t, x1, y1, z, argb);
            addRect(vc, pose, x, y + t, x + t, y1 - t, z, argb);
            addRect(vc, pose, x1 - t, y + t, x1, y1 - t, z, argb);
        });
    }

    /**
     * Card with a vertical gradient background, a 1-pixel border and an optional
     * horizontal accent strap along the top edge (topAccentColor with alpha 0 disables it).
     */
    public void drawGlassCard(float x, float y, float w, float h,
                              int bgTop, int bgBottom, int borderColor, int topAccentColor) {
        // Background, rim and accent each take a new layer, so the rim and accent always sit in
        // front of the background.
        int lBg = nextLayer();
        fillGradientV(x, y, x + w, y + h, bgTop, bgBottom, lBg);
        int lRim = nextLayer();
        outline(x, y, w, h, 1f, borderColor, lRim);
        if ((topAccentColor >>> 24) > 0) {
            int lAcc = nextLayer();
            // Accent runs inside the 1-pixel side borders, 1.8 pixels tall, fading from the given
            // color to the same RGB at alpha 0x66.
            fillGradientH(x + 1f, y, x + w - 1f, y + 1.8f, topAccentColor,
                    (topAccentColor & 0x00FFFFFF) | 0x66000000, lAcc);
        }
    }

    /**
     * L-shaped corner brackets: four corners, each with a horizontal and a
     * vertical strap. Used as cyber-tech corner ornaments.
     */
    public void drawCornerBrackets(float x, float y, float w, float h, float len, float t, int argb) {
        // All eight straps go into one submit on one new layer.
        int layer = nextLayer();
        float z = zForLayer(layer);
        final float x1 = x + w;
        final float y1 = y + h;
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            // top-left
            addRect(vc, pose, x, y, x + len, y + t, z, argb);
            // Each vertical strap starts below the horizontal one so the corner square is not
            // drawn twice; a length under the thickness makes addRect drop it.
            addRect(vc, pose, x, y + t, x + t, y + len, z, argb);
            // top-right
            addRect(vc, pose, x1 - len, y, x1, y + t, z, argb);
            addRect(vc, pose, x1 - t, y + t, x1, y + len, z, argb);
            // bottom-left
            addRect(vc, pose, x, y1 - t, x + len, y1, z, argb);
            addRect(vc, pose, x, y1 - len, x + t, y1 - t, z, argb);
            // bottom-right
            addRect(vc, pose, x1 - len, y1 - t, x1, y1, z, argb);
            addRect(vc, pose, x1 - t, y1 - len, x1, y1 - t, z, argb);
        });
    }

    /**
     * Emits one quad into a submit that is already open, letting batched primitives share one
     * layer; empty rectangles and fully transparent colors are dropped silently.
     */
    private static void addRect(VertexConsumer vc, PoseStack.Pose pose,
                                float x0, float y0, float x1, float y1, float z, int argb) {
        if (x1 <= x0 || y1 <= y0 || (argb >>> 24) == 0) return;
        vc.addVertex(pose, x0, y0, z).setColor(argb).setLight(FULL_LIGHT);
        vc.addVertex(pose, x0, y1, z).setColor(argb).setLight(FULL_LIGHT);
        vc.addVertex(pose, x1, y1, z).setColor(argb).setLight(FULL_LIGHT);
        vc.addVertex(pose, x1, y0, z).setColor(argb).setLight(FULL_LIGHT);
    }

    /**
     * Rectangular chip with text. Returns the rendered chip width so callers can lay out.
     */
    public float drawBadge(String text, float x, float y, int bgArgb, int borderArgb, int textArgb, float scale) {
        // Width is the scaled text width plus 5.5 scaled pixels each side and height 8 scaled
        // pixels plus 2.5 each side; e.g. 30-pixel text at scale 1 gives a 41 x 13 badge. The
        // outline stays 1 pixel thick whatever the scale.
        float textW = font.width(text) * scale;
        float padX = 5.5f * scale;
        float padY = 2.5f * scale;
        float w = textW + padX * 2f;
        float h = 8f * scale + padY * 2f;
        fill(x, y, x + w, y + h, bgArgb, nextLayer(), false);
        outline(x, y, w, h, 1f, borderArgb, nextLayer());
        drawText(text, x + padX, y + padY + 0.5f * scale, scale, textArgb, true);
        return w;
    }

    public void drawLine(float x0, float y0, float x1, float y1, float thickness, int argb) {
        // Unlike fill, this overload takes a new layer for every line.
        drawLine(x0, y0, x1, y1, thickness, argb, nextLayer());
    }

    public void drawLine(float x0, float y0, float x1, float y1, float thickness, int argb, int layer) {
        if ((argb >>> 24) == 0 || thickness <= 0f) return;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Lines shorter than 0.001 have no direction for a normal and are dropped.
        if (len < 0.001f) return;
        float halfT = thickness * 0.5f;
        // Unit perpendicular times half the thickness; a horizontal line of thickness 2 gets
        // offsets (0, ±1), so the quad spans one pixel above and below it.
        float nx = (-dy / len) * halfT;
        float ny = (dx / len) * halfT;
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            vc.addVertex(pose, x0 + nx, y0 + ny, z).setColor(argb).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1 + nx, y1 + ny, z).setColor(argb).setLight(FULL_LIGHT);
            vc.addVertex(pose, x1 - nx, y1 - ny, z).setColor(argb).setLight(FULL_LIGHT);
            vc.addVertex(pose, x0 - nx, y0 - ny, z).setColor(argb).setLight(FULL_LIGHT);
        });
    }

    public void drawDisc(float cx, float cy, float r, int argb) {
        // Segment count is 2.2 times the radius clamped to 16..36; radius 5 gets 16 and radius 20
        // gets 36.
        drawEllipse(cx, cy, r, r, argb, argb, Math.max(16, Math.min(36, (int) (r * 2.2f))));
    }

    public void drawEllipse(float cx, float cy, float rx, float ry, int argb) {
        drawEllipse(cx, cy, rx, ry, argb, argb, Math.max(16, Math.min(36, (int) (Math.max(rx, ry) * 2.2f))));
    }

    public void drawEllipse(float cx, float cy, float rx, float ry, int centerArgb, int edgeArgb, int segments) {
        // Drawn only when at least one of the two colors is visible; at least 8 segments.
        if (rx <= 0f || ry <= 0f || ((centerArgb >>> 24) == 0 && (edgeArgb >>> 24) == 0)) return;
        int segs = Math.max(8, segments);
        int layer = nextLayer();
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            float step = (float)(Math.PI * 2.0 / segs);
            for (int i = 0; i < segs; i++) {
                float a0 = i * step;
                float a1 = (i + 1) * step;
                float x0 = cx + Mth.cos(a0) * rx;
                float y0 = cy + Mth.sin(a0) * ry;
                float x1 = cx + Mth.cos(a1) * rx;
                float y1 = cy + Mth.sin(a1) * ry;
                // Each wedge is a quad whose first and last vertex are both the center, so it
                // fills a triangle from center to rim, blending center color to edge color.
                vc.addVertex(pose, cx, cy, z).setColor(centerArgb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x1, y1, z).setColor(edgeArgb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x0, y0, z).setColor(edgeArgb).setLight(FULL_LIGHT);
                vc.addVertex(pose, cx, cy, z).setColor(centerArgb).setLight(FULL_LIGHT);
            }
        });
    }

    /** Solid pie slice / arc sector from the smaller to the larger of the two angles. */
    public void drawPieSlice(float cx, float cy, float r, float startAngleRad, float endAngleRad, int argb) {
        drawPieSlice(cx, cy, r, startAngleRad, endAngleRad, argb, argb, nextLayer());
    }

    public void drawPieSlice(float cx, float cy, float r, float startAngleRad, float endAngleRad, int centerArgb, int edgeArgb, int layer) {
        if (r <= 0f || startAngleRad == endAngleRad) return;
        // Angle order does not matter; the slice always runs from the smaller angle to the larger
        // one.
        float aStart = Math.min(startAngleRad, endAngleRad);
        float aEnd = Math.max(startAngleRad, endAngleRad);
        float span = aEnd - aStart;
        // About one step per 10 degrees, between 1 and 24 steps; a half circle gets 18 and a full
        // circle is capped at 24.
        int steps = Math.max(1, Math.min(24, Mth.ceil(span / (float) (Math.PI / 18.0))));
        float step = span / steps;
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            for (int i = 0; i < steps; i++) {
                float a0 = aStart + i * step;
                float a1 = aStart + (i + 1) * step;
                float x0 = cx + Mth.cos(a0) * r;
                float y0 = cy + Mth.sin(a0) * r;
                float x1 = cx + Mth.cos(a1) * r;
                float y1 = cy + Mth.sin(a1) * r;
                vc.addVertex(pose, cx, cy, z).setColor(centerArgb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x1, y1, z).setColor(edgeArgb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x0, y0, z).setColor(edgeArgb).setLight(FULL_LIGHT);
                vc.addVertex(pose, cx, cy, z).setColor(centerArgb).setLight(FULL_LIGHT);
            }
        });
    }

    /** Hollow ring (annulus) between rInner and rOuter. */
    public void drawRing(float cx, float cy, float rInner, float rOuter, int argb, int segments) {
        drawEllipseRing(cx, cy, rInner, rInner, rOuter, rOuter, argb, segments);
    }

    public void drawEllipseRing(float cx, float cy, float rxInner, float ryInner, float rxOuter, float ryOuter, int argb, int segments) {
        // Both outer radii must be strictly larger than the inner ones; at least 12 segments.
        if (rxOuter <= rxInner || ryOuter <= ryInner || (argb >>> 24) == 0) return;
        int segs = Math.max(12, segments);
        int layer = nextLayer();
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            float step = (float)(Math.PI * 2.0 / segs);
            for (int i = 0; i < segs; i++) {
                float a0 = i * step;
                float a1 = (i + 1) * step;
                float c0 = Mth.cos(a0);
                float s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float s1 = Mth.sin(a1);
                // Each segment is a quad joining the inner arc to the outer arc between the same
                // two angles.
                vc.addVertex(pose, cx + c0 * rxInner, cy + s0 * ryInner, z).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, cx + c1 * rxInner, cy + s1 * ryInner, z).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, cx + c1 * rxOuter, cy + s1 * ryOuter, z).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, cx + c0 * rxOuter, cy + s0 * ryOuter, z).setColor(argb).setLight(FULL_LIGHT);
            }
        });
    }

    /** Radial spotlight: opaque center fading to transparent edge. */
    public void drawSpotlight(float cx, float cy, float rx, float ry, int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        if (alpha == 0 || rx <= 0f || ry <= 0f) return;
        // Same RGB with alpha 0 at the rim, so the disc fades from the given color to nothing over
        // 24 segments.
        int edge = argb & 0x00FFFFFF;
        drawEllipse(cx, cy, rx, ry, argb, edge, 24);
    }

    /** Rotating rays fanning out from (cx, cy). */
    public void drawRays(float cx, float cy, float radius, int rayCount, int argb, long nowMs) {
        int alpha = (argb >>> 24) & 0xFF;
        if (alpha == 0 || radius <= 0f || rayCount <= 0) return;
        int edgeColor = argb & 0x00FFFFFF;
        int layer = nextLayer();
        float z = zForLayer(layer);
        // Makes one full turn every 24 seconds.
        float baseRot = (nowMs % 24000L) / 24000.0f * (float) (Math.PI * 2.0f);
        // Each ray spans the spacing between rays divided by 2.35, about 43% of it; 8 rays each
        // cover about 19 degrees.
        float rayHalfAngle = (float) (Math.PI / (rayCount * 2.35));
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            for (int i = 0; i < rayCount; i++) {
                float angle = baseRot + i * (float) (Math.PI * 2.0 / rayCount);
                float a0 = angle - rayHalfAngle;
                float a1 = angle + rayHalfAngle;
                // Even rays reach the full radius and odd ones 78% of it.
                float rMod = radius * (i % 2 == 0 ? 1.0f : 0.78f);
                float x0 = cx + Mth.cos(a0) * rMod;
                float y0 = cy + Mth.sin(a0) * rMod;
                float x1 = cx + Mth.cos(a1) * rMod;
                float y1 = cy + Mth.sin(a1) * rMod;
                vc.addVertex(pose, cx, cy, z).setColor(argb).setLight(FULL_LIGHT);
                vc.addVertex(pose, x1, y1, z).setColor(edgeColor).setLight(FULL_LIGHT);
                vc.addVertex(pose, x0, y0, z).setColor(edgeColor).setLight(FULL_LIGHT);
                vc.addVertex(pose, cx, cy, z).setColor(argb).setLight(FULL_LIGHT);
            }
        });
    }

    /**
     * Wraps a steady panel rim with two short bright comets that chase around the
     * perimeter on opposite sides.
     */
    public void drawChasingBorder(float x, float y, float w, float h, float t,
                                  int baseColor, int cometColor1, int cometColor2, long nowMs) {
        outline(x, y, w, h, t, baseColor, nextLayer());
        // The comets go round once every 3.8 seconds, half a lap apart.
        float phase = (nowMs % 3800L) / 3800.0f;
        float phase2 = (phase + 0.5f) % 1.0f;
        drawBorderComet(x, y, w, h, t + 0.65f, phase, cometColor1);
        drawBorderComet(x, y, w, h, t + 0.65f, phase2, cometColor2);
    }

    private void drawBorderComet(float x, float y, float w, float h, float t, float phase, int color) {
        if (w <= 0f || h <= 0f || (color >>> 24) == 0) return;
        // Perimeter distance runs clockwise from the top-left corner: top edge, right edge, bottom
        // edge, left edge, as in perimeterPoint.
        float perim = 2f * (w + h);
        // Comet length is the smaller of 35% of the perimeter and 52% of the shorter side; a 100 x
        // 60 rim gets min(112, 31.2) = 31.2, and lengths of 1 or less draw nothing.
        float cometLen = Math.min(perim * 0.35f, Math.min(w, h) * 0.52f);
        if (cometLen <= 1f) return;
        float headPos = phase * perim % perim;
        if (headPos < 0f) headPos += perim;
        float tailPos = headPos - cometLen;
        // One glow and one core layer are shared by every piece of this comet and its head, so the
        // core sits in front of the glow.
        int glowLayer = nextLayer();
        int coreLayer = nextLayer();
        // A tail that wraps past the start of the perimeter is drawn in two pieces
        if (tailPos >= 0f) {
            drawCometInterval(x, y, w, h, t, tailPos, headPos, tailPos, cometLen, color, glowLayer, coreLayer);
        } else {
            drawCometInterval(x, y, w, h, t, tailPos + perim, perim, tailPos + perim, cometLen, color, glowLayer, coreLayer);
            drawCometInterval(x, y, w, h, t, 0f, headPos, tailPos, cometLen, color, glowLayer, coreLayer);
        }
        float[] headXY = perimeterPoint(x, y, w, h, headPos);
        int headGlow = withAlpha(color, 110);
        // The head's core is 65% of the way to white and its glow has alpha 110, both drawn as
        // squares over the head point.
        int headCore = lerpArgb(color, 0xFFFFFFFF, 0.65f);
        float rGlow = Math.max(2.2f, t * 1.9f);
        float rCore = Math.max(1.2f, t * 0.95f);
        fill(headXY[0] - rGlow, headXY[1] - rGlow, headXY[0] + rGlow, headXY[1] + rGlow, headGlow, glowLayer, false);
        fill(headXY[0] - rCore, headXY[1] - rCore, headXY[0] + rCore, headXY[1] + rCore, headCore, coreLayer, false);
    }

    /**
     * Splits one stretch of perimeter into its parts on each edge and draws each as a gradient;
     * the position relative to tailOrigin over cometLen gives 0 at the tail and 1 at the head.
     */
    private void drawCometInterval(float x, float y, float w, float h, float t,
                                     float segStart, float segEnd,
                                     float tailOrigin, float cometLen,
                                     int color, int glowLayer, int coreLayer) {
        float[] edgeStarts = {0f, w, w + h, 2f * w + h};
        float[] edgeEnds = {w, w + h, 2f * w + h, 2f * (w + h)};
        int baseAlpha = (color >>> 24) & 0xFF;
        for (int e = 0; e < 4; e++) {
            float a = Math.max(segStart, edgeStarts[e]);
            float b = Math.min(segEnd, edgeEnds[e]);
            if (b <= a) continue;
            float fracA = Mth.clamp((a - tailOrigin) / cometLen, 0f, 1f);
            float fracB = Mth.clamp((b - tailOrigin) / cometLen, 0f, 1f);
            // Squaring the fraction makes the tail fade fast: halfway along the comet alpha is a
            // quarter of the base.
            int alphaCoreA = Math.round(baseAlpha * fracA * fracA);
            int alphaCoreB = Math.round(baseAlpha * fracB * fracB);
            int colCoreA = withAlpha(lerpArgb(color, 0xFFFFFFFF, fracA * 0.35f), alphaCoreA);
            int colCoreB = withAlpha(lerpArgb(color, 0xFFFFFFFF, fracB * 0.35f), alphaCoreB);
            // The glow has 38% of the core alpha and extends 1.2 pixels past the rim on both
            // sides.
            int colGlowA = withAlpha(color, Math.round(alphaCoreA * 0.38f));
            int colGlowB = withAlpha(color, Math.round(alphaCoreB * 0.38f));
            // Positions along this edge; the bottom and left edges run right-to-left and
            // bottom-to-top, so their start, end and colors are swapped for the left/top-first
            // gradient calls.
            float localA = a - edgeStarts[e];
            float localB = b - edgeStarts[e];
            final float glowPad = 1.2f;
            switch (e) {
                case 0 -> {
                    fillGradientH(x + localA, y - glowPad, x + localB, y + t + glowPad, colGlowA, colGlowB, glowLayer);
                    fillGradientH(x + localA, y - 0.3f, x + localB, y + t, colCoreA, colCoreB, coreLayer);
                }
                case 1 -> {
                    fillGradientV(x + w - t - glowPad, y + localA, x + w + glowPad, y + localB, colGlowA, colGlowB, glowLayer);
                    fillGradientV(x + w - t, y + localA, x + w + 0.3f, y + localB, colCoreA, colCoreB, coreLayer);
                }
                case 2 -> {
                    float sx = x + w - localB;
                    float ex = x + w - localA;
                    fillGradientH(sx, y + h - t - glowPad, ex, y + h + glowPad, colGlowB, colGlowA, glowLayer);
                    fillGradientH(sx, y + h - t, ex, y + h + 0.3f, colCoreB, colCoreA, coreLayer);
                }
                case 3 -> {
                    float sy = y + h - localB;
                    float ey = y + h - localA;
                    fillGradientV(x - glowPad, sy, x + t + glowPad, ey, colGlowB, colGlowA, glowLayer);
                    fillGradientV(x - 0.3f, sy, x + t, ey, colCoreB, colCoreA, coreLayer);
                }
            }
        }
    }

    private static float[] perimeterPoint(float x, float y, float w, float h, float pos) {
        // Maps a clockwise perimeter distance in 0..perimeter to a point; e.g. w 100, h 60, pos
        // 170 lies 10 into the bottom edge, at (x + 90, y + 60).
        if (pos < w) return new float[]{x + pos, y};
        if (pos < w + h) return new float[]{x + w, y + (pos - w)};
        if (pos < 2f * w + h) return new float[]{x + w - (pos - (w + h)), y + h};
        return new float[]{x, y + h - (pos - (2f * w + h))};
    }

    private static int withAlpha(int argb, int alpha) {
        // Clamps alpha to 0..255 and keeps the RGB.
        return (Math.clamp(alpha, 0, 255) << 24) | (argb & 0x00FFFFFF);
    }

    private static int lerpArgb(int c0, int c1, float t) {
        // Blends each channel separately with t clamped to 0..1; 0xFF000000 to 0xFFFFFFFF at 0.5
        // gives 0xFF808080.
        t = Mth.clamp(t, 0f, 1f);
        int a0 = (c0 >>> 24) & 0xFF; int r0 = (c0 >>> 16) & 0xFF; int g0 = (c0 >>> 8) & 0xFF; int b0 = c0 & 0xFF;
        int a1 = (c1 >>> 24) & 0xFF; int r1 = (c1 >>> 16) & 0xFF; int g1 = (c1 >>> 8) & 0xFF; int b1 = c1 & 0xFF;
        int a = Math.round(a0 + (a1 - a0) * t);
        int r = Math.round(r0 + (r1 - r0) * t);
        int g = Math.round(g0 + (g1 - g0) * t);
        int b = Math.round(b0 + (b1 - b0) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Horizontal progress bar with a gradient track and quarter ticks, a gradient fill
     * with gloss and segment lines, a moving highlight sweep and a leading-edge glow.
     */
    public void drawProgressBar(float x, float y, float w, float h, float progress,
                                int trackArgb, int borderArgb, int fillLeftArgb, int fillRightArgb, long nowMs) {
        // Progress is clamped to 0..1; the track darkens 35% toward opaque black at the bottom.
        progress = Mth.clamp(progress, 0f, 1f);
        fillGradientV(x, y, x + w, y + h, trackArgb, lerpArgb(trackArgb, 0xFF000000, 0.35f), nextLayer());
        int tickLayer = nextLayer();
        // Ticks at 25%, 50% and 75% of the width, all on one layer.
        for (int i = 1; i <= 3; i++) {
            float tx = x + w * (i * 0.25f);
            fill(tx - 0.35f, y + 1.2f, tx + 0.35f, y + h - 1.2f, 0x26FFFFFF, tickLayer, false);
        }
        float innerPad = 1.0f;
        // Fill is inset one pixel; below 0.4 pixels none of the fill effects are drawn.
        float maxFillW = Math.max(0f, w - innerPad * 2f);
        float fillW = maxFillW * progress;
        if (fillW > 0.4f) {
            float fx0 = x + innerPad;
            float fy0 = y + innerPad;
            float fx1 = fx0 + fillW;
            float fy1 = y + h - innerPad;
            float fh = Math.max(1f, fy1 - fy0);
            fillGradientH(fx0, fy0, fx1, fy1, fillLeftArgb, fillRightArgb, nextLayer());
            int glossLayer = nextLayer();
            // Light gloss on the top 40% and shade on the bottom 26% share one layer.
            fill(fx0, fy0, fx1, fy0 + fh * 0.40f, 0x3DFFFFFF, glossLayer, false);
            fill(fx0, fy1 - fh * 0.26f, fx1, fy1, 0x33000000, glossLayer, false);
            if (fillW > 16f) {
                int segLayer = nextLayer();
                // Dark divider lines every 14 pixels, once the fill is wider than 16, stopping 3
                // pixels short of its end.
                for (float sx = (fx0 + 14f); sx < fx1 - 3f; sx += 14f) {
                    fill(sx, fy0, sx + 0.65f, fy1, 0x24000000, segLayer, false);
                }
            }
            if (fillW > 8f) {
                // A highlight crosses the fill every 1.8 seconds; its half-width is min(18, 28% of
                // the fill), it is clipped to the fill, and it ramps alpha up to the middle and
                // back down.
                float wavePhase = (nowMs % 1800L) / 1800.0f;
                float waveCenter = fx0 + wavePhase * fillW;
                float waveHalf = Math.min(18f, fillW * 0.28f);
                float wx0 = Math.max(fx0, waveCenter - waveHalf);
                float wx1 = Math.min(fx1, waveCenter + waveHalf);
                if (wx1 > wx0) {
                    int waveLayer = nextLayer();
                    float wMid = (wx0 + wx1) * 0.5f;
                    fillGradientH(wx0, fy0, wMid, fy1, 0x00FFFFFF, 0x48FFFFFF, waveLayer);
                    fillGradientH(wMid, fy0, wx1, fy1, 0x48FFFFFF, 0x00FFFFFF, waveLayer);
                }
            }
            // The leading-edge glow is left out when the bar is almost empty or almost full; it is
            // up to 5 pixels wide.
            if (progress > 0.015f && progress < 0.992f) {
                float glowW = Math.min(5f, fillW);
                fillGradientH(fx1 - glowW, fy0, fx1, fy1, 0x00ffffff, 0xCCffffff, nextLayer());
            }
        }
        // The border is drawn last so it covers the edges of the fill.
        outline(x, y, w, h, 0.95f, borderArgb, nextLayer());
    }

    /**
     * Animated confetti rain. Each particle is a tiny axis-aligned quad falling
     * and swaying through the given area.
     */
    public void drawConfetti(float x, float y, float w, float h, long nowMs) {
        int layer = nextLayer();
        float z = zForLayer(layer);
        // Time wraps every 60 seconds, so particle positions jump once at each wrap.
        float timeSec = (nowMs % 60000L) / 1000.0f;
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            for (int i = 0; i < 32; i++) {
                // Five speed tiers from 18 to 44 pixels per second.
                float speed = 18f + (i % 5) * 6.5f;
                // Multiply-and-modulo by primes spreads the 32 particles' start positions across
                // the area without randomness, so every frame agrees.
                float seedX = ((i * 73 + 19) % 97) / 97f;
                float seedY = ((i * 41 + 7) % 89) / 89f;
                // Vertical position wraps inside the height, so particles fall from top to bottom
                // and reappear at the top.
                float py = (seedY * h + timeSec * speed) % Math.max(1f, h);
                float sway = Mth.sin(timeSec * 3.2f + i * 1.1f) * 5f;
                // Sways up to 5 pixels either way, kept 2 pixels from the left and 4 from the
                // right.
                float px = x + Mth.clamp(seedX * w + sway, 2f, w - 4f);
                float ry = y + py;
                float cw = i % 3 == 0 ? 3.2f : 2.4f;
                float ch = i % 2 == 0 ? 1.8f : 2.6f;
                int col = CONFETTI_PALETTE[i % CONFETTI_PALETTE.length];
                addRect(vc, pose, px, ry, px + cw, ry + ch, z, col);
            }
        });
    }

    /**
     * Small crown with three gems. cx/bottomY mark the crown bottom-center in panel space.
     */
    public void drawCrown(float cx, float bottomY, float width, float height, int crownColor) {
        int layer = nextLayer();
        float z = zForLayer(layer);
        float x0 = cx - width * 0.5f;
        float x1 = cx + width * 0.5f;
        // The band fills the bottom 35% of the height; the outer spikes start 18% below the top,
        // and the middle spike reaches the top and is 1.2 times a spike width.
        float bandTop = bottomY - height * 0.35f;
        float topY = bottomY - height;
        float spikeW = width * 0.22f;
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            addRect(vc, pose, x0, bandTop, x1, bottomY, z, crownColor);
            addRect(vc, pose, x0, topY + height * 0.18f, x0 + spikeW, bandTop, z, crownColor);
            addRect(vc, pose, cx - spikeW * 0.6f, topY, cx + spikeW * 0.6f, bandTop, z, crownColor);
            addRect(vc, pose, x1 - spikeW, topY + height * 0.18f, x1, bandTop, z, crownColor);
        });
        // Gems take their own layer in front of the crown and are inset 0.6 pixels into the band.
        int gemLayer = nextLayer();
        float zGem = zForLayer(gemLayer);
        collector.order(gemLayer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            addRect(vc, pose, cx - 1f, bandTop + 0.6f, cx + 1f, bottomY - 0.6f, zGem, 0xFFFF3366);
            addRect(vc, pose, x0 + 1.5f, bandTop + 0.6f, x0 + 3f, bottomY - 0.6f, zGem, 0xFF38BDF8);
            addRect(vc, pose, x1 - 3f, bandTop + 0.6f, x1 - 1.5f, bottomY - 0.6f, zGem, 0xFF38BDF8);
        });
    }

    /**
     * Draws a pixel-stamped sprite ('#'-art rows) as horizontal runs of solid rects in a
     * single geometry submit — the "tiny 8-bit pixel art" toolkit for board scenes.
     */
    public void drawSprite(String[] rows, float x, float y, float pixelSize, int argb) {
        // Null, empty rows or a transparent color draw nothing.
        if (rows == null || rows.length == 0 || (argb >>> 24) == 0) return;
        int layer = nextLayer();
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            for (int r = 0; r < rows.length; r++) {
                String line = rows[r];
                float py = y + r * pixelSize;
                int c = 0;
                while (c < line.length()) {
                    // Each run of consecutive '#' becomes one rectangle, so "..###." yields one
                    // quad over columns 2..5; other characters only advance the column, and rows
                    // may differ in length.
                    if (line.charAt(c) == '#') {
                        int start = c;
                        while (c < line.length() && line.charAt(c) == '#') c++;
                        addRect(vc, pose, x + start * pixelSize, py, x + c * pixelSize, py + pixelSize, z, argb);
                    } else {
                        c++;
                    }
                }
            }
        });
    }

    // 16x11 galloping-horse sprites ('B' body, 'D' dark, 'E' eye,
    // 'H' helmet, 'J' jockey silk, 'S' saddle cloth) for the horse-race scene.
    public static final String[][] HORSE_SPRITES = {
            {
                    "...........DBB..",
                    "......HH..DBBBE.",
                    "......JJ.DBB.BB.",
                    ".....JJJBBB.....",
                    "DD..SSSBB.......",
                    ".DBBBBBBB.......",
                    "..BBBBBBB.......",
                    "..B...B..B...B..",
                    ".B.....B..B...B.",
                    ".D.....D...D...D",
                    "................"
            },
            {
                    "...........DBB..",
                    "......HH..DBBBE.",
                    "......JJ.DBB.BB.",
                    ".....JJJBBB.....",
                    "DD..SSSBB.......",
                    ".DBBBBBBB.......",
                    "..BBBBBBB.......",
                    "...B.B...B.B....",
                    "...B.B....B.B...",
                    "...D.D.....D.D..",
                    "................"
            },
            {
                    "...........DBB..",
                    "......HH..DBBBE.",
                    "......JJ.DBB.BB.",
                    ".....JJJBBB.....",
                    "DD..SSSBB.......",
                    ".DBBBBBBB.......",
                    "..BBBBBBB.......",
                    "....B.B.B.B.....",
                    "....B.B..B.B....",
                    "....D.D...D.D...",
                    "................"
            },
            {
                    "...........DBB..",
                    "......HH..DBBBE.",
                    "......JJ.DBB.BB.",
                    ".....JJJBBB.....",
                    "DD..SSSBB.......",
                    ".DBBBBBBB.......",
                    "..BBBBBBB.......",
                    "..B.B....B.B....",
                    ".B..B.....B.B...",
                    ".D..D......D.D..",
                    "................"
            }
    };

    /**
     * Coat colors chosen by horse index modulo the array length; body and dark arrays are indexed
     * in parallel.
     */
    public static final int[] HORSE_COAT_BODY = {0xFF8B4513, 0xFFD1D5DB, 0xFF27272A, 0xFFD97706};
    public static final int[] HORSE_COAT_DARK = {0xFF4A1A05, 0xFF6B7280, 0xFF09090B, 0xFF78350F};
    public static final int[] HORSE_SADDLE_NUM = {0xFFEF4444, 0xFF38BDF8, 0xFF22C55E, 0xFFF59E0B};

    /**
     * Draws one frame of the galloping racehorse at the given pixelSize. Colors follow
     * the rider's silk and the horse coat palette; frame advances the gait.
     */
    public void drawGallopingHorse(float x, float y, float pixelSize, int frame, int horseIndex,
                                   int jockeySilk, boolean isWinner, long nowMs) {
        // floorMod keeps negative frame and horse numbers in range.
        String[] sprite = HORSE_SPRITES[Math.floorMod(frame, HORSE_SPRITES.length)];
        int body = HORSE_COAT_BODY[Math.floorMod(horseIndex, HORSE_COAT_BODY.length)];
        int dark = HORSE_COAT_DARK[Math.floorMod(horseIndex, HORSE_COAT_DARK.length)];
        // saddleNumCount yields the saddle array length, so this is the horse index modulo that
        // length.
        int saddle = HORSE_SADDLE_NUM[Math.floorMod(horseIndex, saddleNumCount(horseIndex))];
        // Helmet is the silk color blended 40% toward white.
        int helmet = lerpArgb(jockeySilk, 0xFFFFFFFF, 0.4f);
        // Shadow ellipse under the sprite, drawn first on its own layer so the horse covers it.
        drawEllipse(x + 10f * pixelSize, y + (sprite.length - 0.5f) * pixelSize, 8.5f * pixelSize,
                1.8f * pixelSize, 0x55000000);
        // Frame 0 has no dust puffs; other frames add two faint discs behind the horse.
        if (frame != 0) {
            float dustX = x - 2f * pixelSize;
            float dustY = y + (sprite.length - 2f) * pixelSize;
            drawDisc(dustX, dustY, 1.5f * pixelSize, 0x44D1D5DB);
            drawDisc(dustX - 2.5f * pixelSize, dustY - 0.8f * pixelSize, 1.1f * pixelSize, 0x33D1D5DB);
        }
        int layer = nextLayer();
        float z = zForLayer(layer);
        collector.order(layer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            for (int r = 0; r < sprite.length; r++) {
                String line = sprite[r];
                float py = y + r * pixelSize;
                // Unlike drawSprite, each character is its own pixel because neighbouring
                // characters can have different colors; '.', unknown characters and a color of
                // exactly 0 draw nothing.
                for (int c = 0; c < line.length(); c++) {
                    char ch = line.charAt(c);
                    if (ch == '.') continue;
                    int col = switch (ch) {
                        case 'B' -> body;
                        case 'D' -> dark;
                        case 'H' -> helmet;
                        case 'J' -> jockeySilk;
                        case 'S' -> saddle;
                        case 'E' -> 0xFFFFFFFF;
                        default -> 0;
                    };
                    if (col == 0) continue;
                    float px0 = x + c * pixelSize;
                    addRect(vc, pose, px0, py, px0 + pixelSize, py + pixelSize, z, col);
                }
            }
        });
        // The crown is drawn last, on top of the sprite.
        if (isWinner) {
            drawCrown(x + 8.5f * pixelSize, y + 1f * pixelSize, 9f * pixelSize, 5.5f * pixelSize, 0xFFFFD700);
        }
    }

    /**
     * Returns the saddle color count whatever index is given.
     */
    private static int saddleNumCount(int index) {
        return HORSE_SADDLE_NUM.length;
    }

    // Playing card with a drop shadow; suits 0 and 1 are drawn red, the others dark.
    public void drawPlayingCard(float x, float y, float w, float h, String rank, int suitIndex,
                                boolean faceUp, boolean highlight) {
        // Drop shadow + body.
        fill(x + 1.2f, y + 1.5f, x + w + 1.2f, y + h + 1.5f, 0x77000000, nextLayer(), false);
        // A face-down card ignores rank and suit and draws only its back.
        if (!faceUp) {
            // Card back: dark navy with a double inner border and "?".
            int top = 0xFF1E3A8A;
            int bot = 0xFF0F172A;
            fillGradientV(x, y, x + w, y + h, top, bot, nextLayer());
            outline(x, y, w, h, 1f, 0xFFFBBF24, nextLayer());
            outline(x + 2f, y + 2f, w - 4f, h - 4f, 0.8f, 0x8838BDF8, nextLayer());
            drawCenteredText("?", x + w * 0.5f, y + h * 0.5f - 3.5f, 0.9f, 0xFFFBBF24, true);
            return;
        }
        // Only suit 0 and 1 themselves are red; e.g. suit 4 uses the first stamp via floorMod but
        // is drawn dark.
        boolean red = suitIndex == 0 || suitIndex == 1;
        int bgTop = highlight ? 0xFFFFFBEB : 0xFFF8FAFC;
        int bgBot = highlight ? 0xFFFEF3C7 : 0xFFE2E8F0;
        int border = highlight ? 0xFFFBBF24 : 0xFF94A3B8;
        fillGradientV(x, y, x + w, y + h, bgTop, bgBot, nextLayer());
        outline(x, y, w, h, highlight ? 1.3f : 0.9f, border, nextLayer());
        int suitColor = red ? 0xFFDC2626 : 0xFF0F172A;
        // Corner rank, then the big center suit stamp.
        drawText(rank, x + 2.2f, y + 2f, 0.78f, suitColor, false);
        String[] sprite = CARD_SUIT_SPRITES[Math.floorMod(suitIndex, CARD_SUIT_SPRITES.length)];
        // Stamp pixel size is a twelfth of the card width clamped to 1.1..2.2; a 24-wide card gets
        // 2.0, so its seven-column stamp is 14 wide, centered and pushed 2.5 down.
        float pix = Math.max(1.1f, Math.min(2.2f, w / 12f));
        float sw = sprite[0].length() * pix;
        float sh = sprite.length * pix;
        drawSprite(sprite, x + (w - sw) * 0.5f, y + (h - sh) * 0.5f + 2.5f, pix, suitColor);
    }

    /**
     * A dice cube with a visible pixel-art style: face, offset shadow and
     * pips for the rolled value.
     */
    public void drawDiceCube(float cx, float cy, float size, int pips, int borderColor, boolean highlight) {
        // Takes a center and size; the shadow is offset 1.8 right and 2.2 down.
        float half = size * 0.5f;
        float x = cx - half;
        float y = cy - half;
        fill(x + 1.8f, y + 2.2f, x + size + 1.8f, y + size + 2.2f, 0x80000000, nextLayer(), false);
        int topCol = highlight ? 0xFFFFFBEB : 0xFFFFFFFF;
        int botCol = highlight ? 0xFFFDE68A : 0xFFCBD5E1;
        fillGradientV(x, y, x + size, y + size, topCol, botCol, nextLayer());
        outline(x, y, size, size, highlight ? 1.5f : 1f, borderColor, nextLayer());
        // Pips are red for 1 and 6 and dark for the others.
        int pipColor = (pips == 1 || pips == 6) ? 0xFFDC2626 : 0xFF0F172A;
        float pr = Math.max(1.6f, size * 0.095f);
        float off = size * 0.27f;
        // Pip counts are clamped to 1..6; odd counts add the center pip, two or more a diagonal
        // pair, four or more the other diagonal, and six the middle row, so 5 gives center plus
        // four corners.
        int p = Math.clamp(pips, 1, 6);
        if (p % 2 == 1) drawDisc(cx, cy, pr, pipColor);
        if (p >= 2) {
            drawDisc(cx - off, cy - off, pr, pipColor);
            drawDisc(cx + off, cy + off, pr, pipColor);
        }
        if (p >= 4) {
            drawDisc(cx + off, cy - off, pr, pipColor);
            drawDisc(cx - off, cy + off, pr, pipColor);
        }
        if (p == 6) {
            drawDisc(cx - off, cy, pr, pipColor);
            drawDisc(cx + off, cy, pr, pipColor);
        }
    }

    /**
     * Stylized hologram pedestal: two pulsing light bars in the given colors
     * projected below the panel base.
     */
    public void drawHologramPedestal(float panelW, float panelH, int primaryColor, int secondaryColor, long nowMs) {
        // Pulse runs from 0.3 to 1.0 over 4 seconds, scaling alpha up to 150 for the upper bar and
        // 90 for the lower one.
        float pulse = 0.65f + 0.35f * (float) Math.sin((nowMs % 4000L) / 4000.0f * Math.PI * 2.0);
        int alpha1 = Math.clamp((int) (150 * pulse), 0, 255);
        int alpha2 = Math.clamp((int) (90 * pulse), 0, 255);
        int col1 = (alpha1 << 24) | (primaryColor & 0x00FFFFFF);
        int col2 = (alpha2 << 24) | (secondaryColor & 0x00FFFFFF);
        int layer = nextLayer();
        // Bars are centered on the panel width and placed 3 and 6.8 pixels below its bottom edge,
        // each fading from transparent at the ends to full color in the middle; all four halves
        // share one layer.
        float barW1 = panelW * 0.6f;
        float barX1 = (panelW - barW1) * 0.5f;
        fillGradientH(barX1, panelH + 3f, barX1 + barW1 * 0.5f, panelH + 4.8f, 0x00000000, col1, layer);
        fillGradientH(barX1 + barW1 * 0.5f, panelH + 3f, barX1 + barW1, panelH + 4.8f, col1, 0x00000000, layer);
        float barW2 = panelW * 0.36f;
        float barX2 = (panelW - barW2) * 0.5f;
        fillGradientH(barX2, panelH + 6.8f, barX2 + barW2 * 0.5f, panelH + 8.0f, 0x00000000, col2, layer);
        fillGradientH(barX2 + barW2 * 0.5f, panelH + 6.8f, barX2 + barW2, panelH + 8.0f, col2, 0x00000000, layer);
    }

    /** Variant using a default neon palette. */
    public void drawShimmerVitrine(float x, float y, float w, float h, long nowMs) {
        drawShimmerVitrine(x, y, w, h, nowMs, 0x001E64C8, 0x0038BDF8, 0xFF38BDF8);
    }

    /**
     * Shimmering holographic vitrine overlay: dark translucent pane
     * with a living iridescent shimmer, drifting glitter and neon framing brackets.
     */
    public void drawShimmerVitrine(float x, float y, float w, float h, long nowMs,
                                   int primaryRgb, int secondaryRgb, int borderArgb) {
        int baseLayer = nextLayer();
        // Near-opaque dark base on its own layer behind every effect.
        int darkTop = 0xF2050811;
        int darkBot = 0xF4090F20;
        fillGradientV(x, y, x + w, y + h, darkTop, darkBot, baseLayer);
        // Living iridescent shimmer band between the primary and secondary colors.
        float t = (nowMs % 60000L) / 1000.0f;
        // Pulse swings 0..1 at 2.2 radians per second; the top shimmer alpha runs 28..52 while the
        // bottom runs 70..42, opposite in phase.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 2.2f);
        int shimmerTop = ((int) (28 + 24 * pulse) << 24) | (primaryRgb & 0x00FFFFFF);
        int shimmerBottom = ((int) (42 + 28 * (1f - pulse)) << 24) | (secondaryRgb & 0x00FFFFFF);
        int auraLayer = nextLayer();
        fillGradientV(x + 1f, y + 1f, x + w - 1f, y + h - 1f, shimmerTop, shimmerBottom, auraLayer);
        // Two vanilla glint overlays drifting at different speeds = moving iridescence.
        int glintLayer = nextLayer();
        float zGlint = zForLayer(glintLayer);
        // Two UV windows scroll at different speeds and directions, so their overlap keeps
        // changing.
        float uOff1 = (t * 0.11f) % 1f;
        float vOff1 = (t * 0.08f * -1f) % 1f;
        float uOff2 = ((t * -0.07f) + 0.37f) % 1f;
        float vOff2 = ((t * 0.13f) + 0.61f) % 1f;
        int tint1 = 0x38000000 | (secondaryRgb & 0x00FFFFFF);
        int tint2 = 0x2C000000 | (primaryRgb & 0x00FFFFFF);
        final float x0 = x + 1f;
        final float y0 = y + 1f;
        final float x1 = x + w - 1f;
        final float y1 = y + h - 1f;
        // Glint quads use the text render type bound to the glint texture, so each vertex carries
        // UV and color.
        RenderType glintRenderType = RenderTypes.text(GLINT_TEXTURE);
        collector.order(glintLayer).submitCustomGeometry(poseStack, glintRenderType, (pose, vc) -> {
            float uvSpan = 0.65f;
            vc.addVertex(pose, x0, y0, zGlint).setUv(uOff1, vOff1).setLight(FULL_LIGHT).setColor(tint1);
            vc.addVertex(pose, x0, y1, zGlint).setUv(uOff1, vOff1 + uvSpan).setLight(FULL_LIGHT).setColor(tint1);
            vc.addVertex(pose, x1, y1, zGlint).setUv(uOff1 + uvSpan, vOff1 + uvSpan).setLight(FULL_LIGHT).setColor(tint1);
            vc.addVertex(pose, x1, y0, zGlint).setUv(uOff1 + uvSpan, vOff1).setLight(FULL_LIGHT).setColor(tint1);
            float uvSpan2 = 0.45f;
            // The second overlay sits 0.002 further along the layer direction in the same submit,
            // in front of the first.
            float z2 = zGlint - 0.002f;
            vc.addVertex(pose, x0, y0, z2).setUv(uOff2, vOff2).setLight(FULL_LIGHT).setColor(tint2);
            vc.addVertex(pose, x0, y1, z2).setUv(uOff2, vOff2 + uvSpan2).setLight(FULL_LIGHT).setColor(tint2);
            vc.addVertex(pose, x1, y1, z2).setUv(uOff2 + uvSpan2, vOff2 + uvSpan2).setLight(FULL_LIGHT).setColor(tint2);
            vc.addVertex(pose, x1, y0, z2).setUv(uOff2 + uvSpan2, vOff2).setLight(FULL_LIGHT).setColor(tint2);
        });
        // Sparkle speckles drifting on a sine walk.
        int sparkLayer = nextLayer();
        float zSpark = zForLayer(sparkLayer);
        collector.order(sparkLayer).submitCustomGeometry(poseStack, McCompat.quadType(), (pose, vc) -> {
            // Ten sparkles stay within 12% to 88% of the area, with alpha flickering between 85
            // and 195.
            for (int i = 0; i < 10; i++) {
                float phase = t * (0.45f + i * 0.08f) + i * 1.73f;
                float nx = 0.12f + 0.76f * (0.5f + 0.5f * (float) Math.sin(phase * 1.3f + i));
                float ny = 0.12f + 0.76f * (0.5f + 0.5f * (float) Math.cos(phase * 0.9f + i * 2.1f));
                float sx = x + nx * w;
                float sy = y + ny * h;
                float size = (i % 2 == 0) ? 1.6f : 1.1f;
                int alpha = (int) (85 + 110 * (0.5 + 0.5 * Math.sin(phase * 2.7f)));
                int rgb = (i % 2 == 0) ? (secondaryRgb & 0x00FFFFFF) : 0x00FFFFFF;
                int sparkColor = (Math.clamp(alpha, 0, 255) << 24) | rgb;
                addRect(vc, pose, sx, sy, sx + size, sy + size, zSpark, sparkColor);
            }
        });
        // Neon frame: crisp thin border + cyber corner brackets.
        outline(x, y, w, h, 1f, borderArgb, nextLayer());
        drawCornerBrackets(x - 1f, y - 1f, w + 2f, h + 2f, 6.5f, 1.2f, 0xEE000000 | (secondaryRgb & 0x00FFFFFF));
    }

    /**
     * Draws the player's head as two 2D quads (face and hat layer) using the
     * 64x64 skin texture, with y at the top and y+size at the bottom.
     *
     * Head UVs on a standard 64x64 skin:
     *   face  u 8..16, v 8..16
     *   hat   u 40..48, v 8..16
     */
    public void drawPlayerHead2D(@Nullable String playerName, float x, float y, float size) {
        // Face and hat take separate layers, hat in front, so the hat overlay covers the face.
        int layer = nextLayer();
        float zFace = zForLayer(layer);

        int hatLayer = nextLayer();
        float zHat = zForLayer(hatLayer);

        // A null name is passed on as "".
        Identifier skinTex = SkinHeads.skinTexture(playerName != null ? playerName : "");
        RenderType skinRenderType = RenderTypes.text(skinTex);

        float x1 = x + size;
        float y1 = y + size;

        // Head face UV (64x64 skin): 8x8 pixels starting at u=8, v=8
        final float u0 = 8f / 64f;
        final float v0 = 8f / 64f;
        final float u1 = 16f / 64f;
        final float v1 = 16f / 64f;

        // Hat/overlay UV: u=40..48, v=8..16
        final float hu0 = 40f / 64f;
        final float hv0 = 8f / 64f;
        final float hu1 = 48f / 64f;
        final float hv1 = 16f / 64f;

        collector.order(layer).submitCustomGeometry(poseStack, skinRenderType, (pose, vc) -> {
            vc.addVertex(pose, x, y, zFace).setUv(u0, v0).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
            vc.addVertex(pose, x, y1, zFace).setUv(u0, v1).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
            vc.addVertex(pose, x1, y1, zFace).setUv(u1, v1).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
            vc.addVertex(pose, x1, y, zFace).setUv(u1, v0).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
        });

        collector.order(hatLayer).submitCustomGeometry(poseStack, skinRenderType, (pose, vc) -> {
            vc.addVertex(pose, x, y, zHat).setUv(hu0, hv0).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
            vc.addVertex(pose, x, y1, zHat).setUv(hu0, hv1).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
            vc.addVertex(pose, x1, y1, zHat).setUv(hu1, hv1).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
            vc.addVertex(pose, x1, y, zHat).setUv(hu1, hv0).setLight(FULL_LIGHT).setColor(0xFFFFFFFF);
        });
    }

    /**
     * Draws an item stack via the vanilla item model on the canvas, centered at
     * (centerX, centerY) with pixelSize canvas units per model unit and an optional spin.
     */
    public void drawItemStack(ItemStack stack, float centerX, float centerY, float pixelSize, float spinDegrees) {
        // Null or empty stacks draw nothing, and neither does anything when no world is loaded.
        if (stack == null || stack.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        int layer = nextLayer();
        // Offset by 0.65 panel units past its layer, the depth of 65 layers, in the same direction
        // later layers move.
        float z = zForLayer(layer) - 0.65f;
        poseStack.pushPose();
        poseStack.translate(centerX, centerY, z);
        // Flattens model depth to 0.55 and turns it 180 degrees plus the spin around Y.
        poseStack.scale(-pixelSize, -pixelSize, 0.55f);
        McCompat.mulPose(poseStack, Axis.YP.rotationDegrees(180f + spinDegrees));

        // Clears the shared render state before resolving the model for this stack.
        itemRenderState.clear();
        mc.getItemModelResolver().updateForTopItem(
                itemRenderState, stack, ItemDisplayContext.GUI,
                mc.level, mc.player, 0);
        if (!itemRenderState.isEmpty()) {
            itemRenderState.submit(poseStack, collector,
                    FULL_LIGHT, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
        // Skips one layer number past the item's, so the next primitive orders after it.
        currentLayer = layer + 2;
    }

    public void drawText(String text, float x, float y, float scale, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        // Null or empty strings draw nothing; the string becomes a literal component in visual
        // order.
        drawText(Component.literal(text).getVisualOrderText(), x, y, scale, color, shadow);
    }

    /** Overload with color before scale: drawText(text, x, y, color, scale, shadow). */
    public void drawText(String text, float x, float y, int color, float scale, boolean shadow) {
        drawText(text, x, y, scale, color, shadow);
    }

    public void drawText(Component text, float x, float y, float scale, int color, boolean shadow) {
        if (text == null) return;
        drawText(text.getVisualOrderText(), x, y, scale, color, shadow);
    }

    /** Overload with color before scale: drawText(text, x, y, color, scale, shadow). */
    public void drawText(Component text, float x, float y, int color, float scale, boolean shadow) {
        drawText(text, x, y, scale, color, shadow);
    }

    public void drawText(FormattedCharSequence seq, float x, float y, float scale, int color, boolean shadow) {
        if (seq == null) return;
        // Colors without alpha are treated as opaque
        int argb = (color & 0xFF000000) == 0 ? (color | 0xFF000000) : color;
        // Every text call takes a new layer.
        int layer = nextLayer();
        float z = zForLayer(layer);
        OrderedSubmitNodeCollector ordered = collector.order(layer);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Scales text to the requested size and its depth by -0.15, then draws it at the
        // translated origin.
        poseStack.scale(scale, scale, -0.15f);
        ordered.submitText(poseStack, 0, 0, seq, shadow,
                Font.DisplayMode.NORMAL,
                FULL_LIGHT, argb, 0, 0);
        poseStack.popPose();
    }

    public void drawCenteredText(String text, float centerX, float y, float scale, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        // Starts half the scaled width left of the center; 40-pixel text at scale 0.5 starts 10
        // pixels left of it.
        float w = font.width(text) * scale;
        drawText(text, centerX - w / 2f, y, scale, color, shadow);
    }

    /**
     * Overload with color before scale:
     * drawCenteredText(text, centerX, y, color, scale, shadow)
     */
    public void drawCenteredText(String text, float centerX, float y, int color, float scale, boolean shadow) {
        drawCenteredText(text, centerX, y, scale, color, shadow);
    }

    public void drawCenteredText(Component text, float centerX, float y, float scale, int color, boolean shadow) {
        if (text == null) return;
        float w = font.width(text) * scale;
        drawText(text.getVisualOrderText(), centerX - w / 2f, y, scale, color, shadow);
    }

    /**
     * Overload with color before scale:
     * drawCenteredText(text, centerX, y, color, scale, shadow)
     */
    public void drawCenteredText(Component text, float centerX, float y, int color, float scale, boolean shadow) {
        drawCenteredText(text, centerX, y, scale, color, shadow);
    }

    public void drawRightText(String text, float rightX, float y, float scale, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        // Starts the full scaled width left of the right edge.
        float w = font.width(text) * scale;
        drawText(text, rightX - w, y, scale, color, shadow);
    }

    /** Overload with color before scale: drawRightText(text, rightX, y, color, scale, shadow). */
    public void drawRightText(String text, float rightX, float y, int color, float scale, boolean shadow) {
        drawRightText(text, rightX, y, scale, color, shadow);
    }

    public void drawRightText(Component text, float rightX, float y, float scale, int color, boolean shadow) {
        if (text == null) return;
        float w = font.width(text) * scale;
        drawText(text.getVisualOrderText(), rightX - w, y, scale, color, shadow);
    }

    /** Overload with color before scale: drawRightText(text, rightX, y, color, scale, shadow). */
    public void drawRightText(Component text, float rightX, float y, int color, float scale, boolean shadow) {
        drawRightText(text, rightX, y, scale, color, shadow);
    }

    /**
     * Truncate text with an ellipsis so it fits in maxWidthPx canvas pixels
     * when drawn at the given text scale.
     */
    public String ellipsize(String text, float maxWidthPx, float scale) {
        // Null or empty text gives "".
        if (text == null || text.isEmpty()) return "";
        // Limit in unscaled font pixels, at least 8; 60 canvas pixels at scale 0.5 gives 120.
        int maxUnscaled = Math.max(8, (int) (maxWidthPx / Math.max(0.1f, scale)));
        // Text that fits is returned as the same string.
        if (font.width(text) <= maxUnscaled) return text;
        String ellipsis = "...";
        int ellipsisW = font.width(ellipsis);
        // Cuts to the limit minus the ellipsis width, at least 1, then appends "...".
        String trimmed = font.plainSubstrByWidth(text, Math.max(1, maxUnscaled - ellipsisW));
        return trimmed + ellipsis;
    }

    /**
     * Returns {localX, localY, distance} when the given world ray hits the panel
     * plane within bounds. localX and localY are in panel local pixel coordinates.
     */
    public static float @Nullable [] raycastPanel(
            Vec3 eyePos, Vec3 lookVec,
            double panelX, double panelY, double panelZ,
            float yawDegrees, float scale, int width, int height,
            double maxDistance) {
        // The panel is a vertical plane through its center with horizontal normal (sin yaw, -cos
        // yaw), at right angles to the right vector.
        double rad = Math.toRadians(yawDegrees);
        double nx = Math.sin(rad);
        double nz = -Math.cos(rad);
        double denom = lookVec.x * nx + lookVec.z * nz;
        // A ray almost parallel to the plane cannot hit it.
        if (Math.abs(denom) < 1e-5) return null;
        double dx = panelX - eyePos.x;
        double dz = panelZ - eyePos.z;
        // Distance to the plane in lengths of lookVec; hits nearer than 0.2 or beyond maxDistance
        // are rejected.
        double t = (dx * nx + dz * nz) / denom;
        if (t < 0.2 || t > maxDistance) return null;
        double hx = eyePos.x + lookVec.x * t - panelX;
        double hy = eyePos.y + lookVec.y * t - panelY;
        double hz = eyePos.z + lookVec.z * t - panelZ;
        // Project onto the panel's horizontal axis, which is (-cos(yaw), -sin(yaw)).
        double rx = -Math.cos(rad);
        double rz = -Math.sin(rad);
        double s = PIXEL_TO_WORLD * Math.max(0.1f, scale);
        // Projecting onto the right vector gives panel x and dividing by the block-per-pixel size
        // converts to pixels; at scale 1 and width 200, a hit 1 block along the right vector is 40
        // + 100 = 140.
        double localPx = (hx * rx + hz * rz) / s + width / 2.0;
        // Panel y grows downward, so world height is negated before converting.
        double localPy = -hy / s + height / 2.0;
        // Hits outside the panel rectangle return null.
        if (localPx < 0 || localPx > width || localPy < 0 || localPy > height) return null;
        return new float[]{(float) localPx, (float) localPy, (float) t};
    }
}
