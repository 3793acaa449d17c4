package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.List;

/** Stand-in for the Hytale server: the server's block list; index 0 is empty. */
public final class BlockType {
    private static final AssetMap ASSET_MAP = new AssetMap(List.of("Empty", "Soil_Grass", "Soil_Dirt", "Rock_Stone",
            "Soil_Sand_White", "Rock_Sandstone", "Soil_Snow", "Rock_Ice", "Rock_Basalt", "Rock_Volcanic", "Rock_Slate",
            "Rock_Quartzite", "Rock_Marble", "Rock_Calcite"));

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public record AssetMap(List<String> names) {
        /** -1 for a name that is not on the list. */
        public int getIndex(String name) {
            return names.indexOf(name);
        }
    }
}
