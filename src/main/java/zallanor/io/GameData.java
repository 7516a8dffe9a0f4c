/*
 * Holds the game's shared global state as public static fields. This covers the two-language menu
 * label pairs (index 0 English, index 1 Hungarian), the help text, and resource path tables for
 * models, shadow textures, background images and sounds. It also holds the held-key flags, the
 * player's direction vectors, speed and vehicle, and one shared Random. The static Vector3 helpers
 * below are pure arithmetic. Every one that returns a vector allocates a new one, and only
 * normalize also writes into its argument. distance is built from subtract and length, and any
 * caller can read or overwrite the fields because none of them is guarded.
 */
package zallanor.io;

import java.util.Random;

/**
 * Global Game Data Holding Class
 */
public final class GameData {

    /**
     * Help lines
     */
    public final static String[] helpLines = {
        "Your mission:",
        "",
        "Stop the Invasion!",
        "",
        "Destroy",
        "ALL enemy objects!",
        "",
        "Controls:",
        "",
        "Move:",
        "[Up][Down][Left][Right]",
        "or [2][8][4][6]",
        "",
        "Fire:",
        "[Select] or [5]",
        "(5 Bullets or 1 Missile)",
        "",
        "Change Weapons:",
        "Key [*]",
        "(Gun or Missile)",
        "",
        "Speed Up/Down: [1][7]",
        "",
        "Stats: Key [#]",
        "",
        "Change View: Key [0]",
        "",
        "Automatic Horizon: [3]",
        "",
        "Show/Hide HUD: [9]",
        "",
        "HUD:",
        "(Head-up Display)",
        "Left: Speed indicator",
        "Right: Height indicator",
        "Above: Compass",
        "Below:",
        "[DMG]: Damage%",
        "[GUN]: Gun",
        "[MSL]: Missile",
        "[AUT]: Horizon ON",
        "The [AUT] automatically",
        "turns on at low height.",
        "(Crash Prevention)",
        "",
        "Checkpoints:",
        "Repair + Bonus Power.",
        "",
        "Many enemies are on the",
        "Inner Area.",
        "",
        "The Inner Area is",
        "inside the low fence.",
        "",
        "Additional Checkpoints",
        "are located outside",
        "from the Inner Area.",
        "",
        "",
        "Terms and Conditions:",
        "",
        "THE USER MUST ASSUME",
        "THE ENTIRE RISK OF USING",
        "THIS SOFTWARE.",
        "",
        "Any liability of the",
        "seller will be limited",
        "exclusively to product",
        "replacement or refund",
        "of purchase price.",
        "No liability of the",
        "developer.",
        "",
        "If you do not agree to",
        "any of the terms of this",
        "Description, then do not",
        "install, distribute or",
        "use this copy of this",
        "software.",
        "",
        "(c) Sample Author",
        "Example Studio 2010.",
        "Sampleland, Example City",
        "",
        "All Rights Reserved."
    };

    /**
     * Main menu labels
     */
    public static final String[] mainMenuLabels = {"Main Menu", "Főmenü"};
    
    /**
     * New game labels
     */
    public static final String[] newGameLabels = {"New Game", "Új Játék"};
    
    /**
     * Resume game labels
     */
    public static final String[] resumeGameLabels = {"Resume Game", "Játék Folytatása"};
    
    /**
     * Save game labels
     */
    public static final String[] saveGameLabels = {"!Empty!", "Játék Mentése"};
    
    /**
     * Load game labels
     */
    public static final String[] loadGameLabels = {"!Empty!", "Játék Betöltése"};
    
    /**
     * High scores labels
     */
    public static final String[] highScoresLabels = {"High Scores", "Eredmények"};
    
    /**
     * Help labels
     */
    public static final String[] helpLabels = {"Help", "Segítség"};
    
    /**
     * Save and exit labels
     */
    public static final String[] saveAndExitLabels = {"!Empty!", "Mentés és Kilépés"};
    
    /**
     * Exit labels
     */
    public static final String[] exitLabels = {"Exit","Kilépés"};
    
    /**
     * Quit prompt labels
     */
    public static final String[] quitPromptLabels = {"Quit Game?", "Kilép a Programból?"};
    
    /**
     * Yes labels
     */
    public static final String[] yesLabels = {"Yes", "Igen"};
    
    /**
     * No labels
     */
    public static final String[] noLabels = {"No", "Nem"};
    
    /**
     * Scoring points table
     */
    public static int[][] scoreTable = {{0,0},{0,0},{0,0},{0,0},{0,0}};
    
    /**
     * Up held
     */
    public static boolean upHeld = false;
    
    /**
     * Down key held
     */
    public static boolean downHeld = false;
    
    /**
     * Left key held
     */
    public static boolean leftHeld = false;

    /**
     * Right held
     */
    public static boolean rightHeld = false;
    
    /**
     * Fire key held
     */
    public static boolean fireHeld = false;
    
    /**
     * Back key held
     */
    public static boolean backHeld = false;
    
    /**
     * Accelerator held
     */
    public static boolean speedUpHeld = false;
    
    /**
     * Brake held
     */
    public static boolean slowDownHeld = false;
    
    /**
     * Drone model
     */
    public static byte nextDroneModel = 0;

    /**
     * Model paths plus texture and action table paths.
     * Each group consists of a set of three (3x) stored elements:
     * Model path string, texture path string, actiontable path string.
     */
    public static String[] modelPaths = {
        "/zallanor/io/res/m_ship_b_delta.mbac", "NOTEXTURE", "/zallanor/io/res/m_ship_b_delta.mtra",
        "/zallanor/io/res/m_ship_c_arrow.mbac", "NOTEXTURE", "/zallanor/io/res/m_ship_c_arrow.mtra",
        "/zallanor/io/res/m_ship_d_stealth.mbac", "NOTEXTURE", "/zallanor/io/res/m_ship_d_stealth.mtra",
        "/zallanor/io/res/m_ship_e_spitfire.mbac", "NOTEXTURE", "/zallanor/io/res/m_ship_e_spitfire.mtra",
        "/zallanor/io/res/m_ship_f_helicopter.mbac", "NOTEXTURE", "/zallanor/io/res/m_ship_f_helicopter.mtra",
        "/zallanor/io/res/m_turret_a.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_bigbarrel.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_fragment_a.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_target_w.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_house_a.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_base_c.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_arrow_left.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_arrow_right.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_fly_bomb.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_arrow_table_left.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_arrow_table_right.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_arrow_ahead.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_wall_x.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_balloon_a.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_balloon_b.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_turret_b.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_turret_c.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_wall_z.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_arrow_aback.mbac", "NOTEXTURE", "NOACTIONTABLE",
        "/zallanor/io/res/m_wall_xz.mbac", "NOTEXTURE", "NOACTIONTABLE"
    };

    /**
     * Texture paths referenced by texture indices
     */
    public static String[] shadowTexturePaths = {
        "/zallanor/io/res/tx_tree_a_64_s.bmp", //0
        "/zallanor/io/res/tx_tree_b_64_s.bmp", //1
        "/zallanor/io/res/tx_tree_c_64_s.bmp", //2
        "/zallanor/io/res/tx_ship_shadow_b_delta_32.bmp", //3
        "/zallanor/io/res/tx_ship_shadow_c_arrow_32.bmp", //4
        "/zallanor/io/res/tx_ship_shadow_d_stealth_32.bmp", //5
        "/zallanor/io/res/tx_ship_shadow_e_spitfire_32.bmp", //6
        "/zallanor/io/res/tx_ship_shadow_f_helicopter_32.bmp", //7
        "/zallanor/io/res/tx_smoke_192_blast_a.bmp", //8
        "/zallanor/io/res/tx_smoke_192_smoke_a.bmp", //9
        "/zallanor/io/res/tx_smoke_fire_64_a.bmp", //10
        "/zallanor/io/res/tx_smoke_grey_64_a.bmp", //11
        "/zallanor/io/res/tx_smoke_white_64_a.bmp", //12
        "/zallanor/io/res/tx_smoke_blast_64_a.bmp", //13
        "/zallanor/io/res/tx_smoke_cloud_64_a.bmp", //14
        "/zallanor/io/res/tx_flare_yellow_64_a.bmp", //15
        "/zallanor/io/res/tx_impact_64.bmp", //16
        "/zallanor/io/res/tx_shadow_circle_a_32.bmp", //17
        "/zallanor/io/res/tx_checkpoint_64.bmp", //18
        "/zallanor/io/res/tx_check_for_hits_64.bmp" //19
    };

    /**
     * Background image paths
     */
    public static final String[] backgroundImagePaths = {
        "/zallanor/io/res/p_background_d.png",
        "/zallanor/io/res/p_tower_d.png",
        "/zallanor/io/res/p_hud_yellow.png",
        "/zallanor/io/res/p_hud_nesw.png"
    };

    /**
     * Sound locations:
     */
    public static final String[] soundPaths = {
        "/zallanor/io/res/sound_nearbullet_c_empty.amr", //0
        "/zallanor/io/res/sound_gun_c.amr", //1
        "/zallanor/io/res/sound_gun_rocket_a.amr", //2
        "/zallanor/io/res/sound_impact_a.amr", //3
        "/zallanor/io/res/sound_impact_b.amr", //4
        "/zallanor/io/res/sound_impact_c.amr", //5
        "/zallanor/io/res/sound_nearbullet_a.amr", //6
        "/zallanor/io/res/sound_nearbullet_b.amr", //7
        "/zallanor/io/res/sound_nearbullet_c.amr", //8
        "/zallanor/io/res/sound_explosion_a.amr", //9
        "/zallanor/io/res/sound_explosion_b.amr", //10
        "/zallanor/io/res/sound_explosion_c.amr", //11
        "/zallanor/io/res/sound_vehiclecollision.amr", //12
        "/zallanor/io/res/sound_checkpoint.amr" //13
    };

    /**
     * Player forward (0, 0, -1).
     */
    public static Vector3 playerForward = new Vector3(0, 0, -1);
    
    /**
     * Player right (1, 0, 0).
     */
    public static Vector3 playerRight = new Vector3(1, 0, 0);
    
    /**
     * The lead-aim point, 25 frames of travel ahead of the player, that actors aim at.
     */
    public static Vector3 leadAimPoint = new Vector3(0, 0, 0);
    
    /**
     * Current player speed
     */
    public static float playerSpeed = 10.0F;
    
    /**
     * Player vehicle
     */
    public static byte playerVehicle = 1;
    
    /**
     * Shared random number generator
     */
    public static Random random = new Random();

    /**
     * Vector3 Addition: v1 + v2
     *
     * @return A vector with the result.
     */
    public static Vector3 add(Vector3 v1, Vector3 v2) {
        // A fresh Vector3 is allocated, so neither argument is changed and the same object may be
        // passed twice: add(p, p) yields a new vector equal to 2p while p stays as it was.
        Vector3 result = new Vector3();
        // Each axis is summed independently, for example (1, 2, 3) + (4, 5, 6) gives (5, 7, 9).
        result.x = v1.x + v2.x;
        result.y = v1.y + v2.y;
        result.z = v1.z + v2.z;
        return result;
    }

    /**
     * Vector3 Scaling: v * scale
     *
     * @return A vector with the result.
     */
    public static Vector3 scale(Vector3 v, float scale) {
        // Multiplies every component by the same factor into a new vector. For example (1, -2,
        // 0.5) scaled by 2 gives (2, -4, 1). A factor of 0 gives the zero vector, and a negative
        // factor reverses the direction.
        Vector3 result = new Vector3();
        result.x = v.x * scale;
        result.y = v.y * scale;
        result.z = v.z * scale;
        return result;
    }

    /**
     * Vector3 Subtraction: v1 - v2
     *
     * @return A vector with the result.
     */
    public static Vector3 subtract(Vector3 v1, Vector3 v2) {
        // Order matters because the result points from v2 towards v1. For example subtract((5, 0,
        // 0), (2, 0, 0)) gives (3, 0, 0), while swapping the arguments gives (-3, 0, 0).
        Vector3 result = new Vector3();
        result.x = v1.x - v2.x;
        result.y = v1.y - v2.y;
        result.z = v1.z - v2.z;
        return result;
    }

    /**
     * Length of a Vector
     *
     * @return The length of a vector.
     */
    public static float length(Vector3 v) {
        // The Euclidean length is computed from the sum of squared components in float, then
        // Math.sqrt runs in double and the result is cast back. For example (3, 4, 0) gives 5. The
        // result is never negative for finite input.
        return (float) Math.sqrt((v.x * v.x) + (v.y * v.y) + (v.z * v.z));
    }

    /**
     * Lerp(a,b,t): Linear interpolation between vectors a and b over t
     *
     * @return The interpolated vector.
     */
    public static Vector3 lerp(Vector3 v1, Vector3 v2, float t) {
        // Each component moves from v1 towards v2 by the fraction t. For example, lerping (0, 0,
        // 0) to (10, 0, 0) with t = 0.25 gives (2.5, 0, 0). Because t is not clamped, t = 0
        // returns v1's values, t = 1 returns v2's values, and values outside 0..1 extrapolate past
        // either end.
        Vector3 result = new Vector3();
        result.x = v1.x + (t * (v2.x - v1.x));
        result.y = v1.y + (t * (v2.y - v1.y));
        result.z = v1.z + (t * (v2.z - v1.z));
        return result;
    }

    /**
     * Vector Normalization. Also stores the result in v.
     *
     * @return The normalized version of v
     */
    public static Vector3 normalize(Vector3 v) {

        // The result is built in a separate vector before touching v, so the three divisions all
        // use the original components and the same length.
        Vector3 result = new Vector3();
        float len;
        // The length is computed once and tested in the condition, so a zero-length input skips
        // the divisions instead of producing NaN or infinite components. For example (0, 3, 4) has
        // length 5 and becomes (0, 0.6, 0.8). A zero vector falls through and gets whatever the
        // no-argument Vector3 holds.
        if ((len = length(v)) > 0.0f) {
            result.x = v.x / len;
            result.y = v.y / len;
            result.z = v.z / len;
        }
        // Writing the result back means the caller's own vector changes, including shared ones
        // such as playerForward if passed here. A caller that still needs the unnormalized value
        // must pass a separate vector.
        v.set(result);
        return result;
    }

    /**
     * Calculate the distance between two coordinates.
     */
    public static float distance(Vector3 v1, Vector3 v2) {
        // Distance is the length of v1 minus v2, so the argument order does not affect the result.
        // For example (1, 1, 0) and (4, 5, 0) are 5 apart. Each call allocates one temporary
        // vector through subtract.
        return length(subtract(v1, v2));
    }

    /**
     * Dot Product: v1 DOT v2
     *
     * @return The dot product.
     */
    public static float dot(Vector3 v1, Vector3 v2) {
        // The sum of componentwise products is positive when the vectors point less than 90
        // degrees apart, zero when they are perpendicular and negative beyond that. For unit
        // vectors it equals the cosine of the angle between them. For example the initial
        // playerForward (0, 0, -1) dotted with playerRight (1, 0, 0) gives 0.
        return (v1.x * v2.x) + (v1.y * v2.y) + (v1.z * v2.z);
    }
}
