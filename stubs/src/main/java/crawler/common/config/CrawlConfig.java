package crawler.common.config;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.models.DataSource;

/**
 * Stand-in for the host platform's crawl configuration, reduced to the view a fetcher reads.
 */
public class CrawlConfig {

    /**
     * A fetcher's view of its data source: fetcher properties are read under "f." + name, global
     * ones under their own name.
     */
    public static class View {

        private static final String PREFIX = "f.";

        private final DataSource dataSource;
        private final Splitter splitter;

        public View(DataSource dataSource, Splitter splitter) {
            this.dataSource = dataSource;
            this.splitter = splitter;
        }

        public String getString(String name) {
            return dataSource.getString(PREFIX + name);
        }

        /**
         * A comma-separated value; null when the property is missing or blank.
         */
        public String[] getStringArray(String name) {
            String value = getString(name);
            return value == null || value.trim().isEmpty() ? null : value.trim().split("\\s*,\\s*");
        }

        public boolean getBoolean(String name) {
            return dataSource.getBoolean(PREFIX + name);
        }

        public int getInteger(String name) {
            return dataSource.getInt(PREFIX + name);
        }

        public int getInteger(String name, int defaultValue) {
            return getString(name) == null ? defaultValue : getInteger(name);
        }

        public long getLong(String name) {
            return dataSource.getLong(PREFIX + name);
        }

        public int getGlobalInteger(String name) {
            return dataSource.getInt(name);
        }

        public boolean getGlobalBoolean(String name) {
            return dataSource.getBoolean(name);
        }

        public Splitter getSplitter() {
            return splitter;
        }
    }

    /**
     * Splits fetched bytes into documents; here it only hands on its parser.
     */
    public static class Splitter {

        private final ParsingComponent parser;

        public Splitter(ParsingComponent parser) {
            this.parser = parser;
        }

        public ParsingComponent getParser() {
            return parser;
        }
    }
}
