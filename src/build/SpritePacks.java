final class SpritePacks { static void write(java.io.File src, java.io.File out) throws java.io.IOException {} }
