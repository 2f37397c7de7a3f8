// Stand-in for the game in lib/minecraft.jar, a host program that is not rebuilt here: it only
// says where its class was loaded from, so the launcher can be tried without the real game.
package com.mojang.minecraft;

public class Minecraft {
    /**
     * Returns right after printing and ignores args. The real game's main instead keeps running
     * its window.
     */
    public static void main(String[] args) {
        System.out.println("Minecraft stand-in started from " + Minecraft.class.getProtectionDomain().getCodeSource().getLocation());
    }
}
