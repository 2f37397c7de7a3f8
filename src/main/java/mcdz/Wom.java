/*
 * Boot runs this as a Runnable to pass control to the game's main, which gets an empty argument
 * array.
 */
package mcdz;

public class Wom implements Runnable {
    /**
     * Starts the game that Boot unpacked; the game's class resolves through this class's own
     * loader, so a copy in lib/auto or lib/default wins over lib/minecraft.
     */
    public void run() {
        com.mojang.minecraft.Minecraft.main(new String[0]);
    }
}
