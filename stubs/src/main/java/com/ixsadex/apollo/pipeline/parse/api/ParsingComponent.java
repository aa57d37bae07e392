package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Stand-in for the host platform's parsing stage, handing on to Apache Tika: the text goes to the
 * document's "body_t" field, Tika's metadata to the context map.
 */
public class ParsingComponent {

    private static final String BODY_FIELD = "body_t";

    private final AutoDetectParser parser = new AutoDetectParser();

    /**
     * Calls onDocument with the parsed document, or onError with what failed; the last argument
     * is accepted as the host's signature has it and not used here.
     */
    public void parse(InputStream in, DefaultParserContext context,
                      BiConsumer<ParsedDocument, Map<String, List<String>>> onDocument,
                      BiConsumer<Exception, Map<String, List<String>>> onError,
                      boolean unused) {
        Metadata metadata = new Metadata();
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, context.getInitialResourceName());
        Map<String, List<String>> ctx = new LinkedHashMap<>();
        try {
            BodyContentHandler text = new BodyContentHandler(-1);
            parser.parse(in, text, metadata, new ParseContext());
            for (String name : metadata.names()) {
                ctx.put(name, Arrays.asList(metadata.getValues(name)));
            }
            onDocument.accept(new ParsedDocument(Collections.singletonMap(BODY_FIELD,
                    Collections.singletonList(text.toString().trim()))), ctx);
        } catch (Exception e) {
            onError.accept(e, ctx);
        }
    }

    public static class ParsedDocument {

        private final Map<String, List<String>> fields;

        ParsedDocument(Map<String, List<String>> fields) {
            this.fields = fields;
        }

        public Set<String> getFieldNames() {
            return fields.keySet();
        }

        public List<String> getFieldValues(String name) {
            return fields.get(name);
        }
    }
}
