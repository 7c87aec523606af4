package com.zalletia;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;

/**
 * Keeps the field a String whatever the JSON holds. Text comes back unquoted, while numbers,
 * objects or arrays come back as JSON text, so 5 gives "5".
 */
public class AnnotationDescriptionDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Lê o valor como uma árvore JSON genérica
        TreeNode node = p.readValueAsTree();

        // Verifica se o nó é um TextNode e retorna o valor como String
        if (node instanceof TextNode) {
            return ((TextNode) node).asText();
        }

        // Caso contrário, retorna a representação JSON como String
        return node.toString();
    }
}
