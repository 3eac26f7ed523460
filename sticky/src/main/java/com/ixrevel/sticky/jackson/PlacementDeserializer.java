/*
 * Chooses the concrete Placement subtype for a JSON object by checking for a canvasId key. It then
 * binds the same buffered tree to CanvasPlacement or ScreenPlacement through the parser's codec.
 */
package com.ixrevel.sticky.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ixrevel.sticky.config.CanvasPlacement;
import com.ixrevel.sticky.config.Placement;
import com.ixrevel.sticky.config.ScreenPlacement;

import java.io.IOException;

public class PlacementDeserializer extends JsonDeserializer<Placement> {
    @Override
    public Placement deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // The whole object is read into a tree first because the key that decides the type may
        // come after other properties, and the stream cannot be rewound.
        TreeNode root = jsonParser.readValueAsTree();
        TreeNode canvasNode = root.get("canvasId");
        ObjectCodec objectCodec = jsonParser.getCodec();

        // a "canvasId" property marks a canvas placement; anything else is a screen placement
        if (canvasNode == null) return objectCodec.treeToValue(root, ScreenPlacement.class);
        return objectCodec.treeToValue(root, CanvasPlacement.class);
    }
}
