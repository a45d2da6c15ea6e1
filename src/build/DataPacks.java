final class DataPacks { static void write(java.io.File src, java.io.File out) throws java.io.IOException {} }
