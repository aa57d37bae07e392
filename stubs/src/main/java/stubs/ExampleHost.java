package stubs;

import com.google.inject.Guice;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.ConfluenceSecurityFilter;
import com.ixsadex.connectors.anda.type.ConfluenceAndaType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example host: a stand-in for the search platform that loads this connector, doing its part
 * and no more. From a data source's properties it creates the connector type, fills in defaults
 * from its schema, validates and inits the fetcher, crawls from the start links into an in-memory
 * collection, recrawls handing back what the first crawl saw, and builds users' security filters.
 * Run: ExampleHost PROPERTIES_FILE [USER ...]
 */
public class ExampleHost {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleHost.class);
    private static final String FETCHER_PREFIX = "f.";

    private final DataSource dataSource;
    private final Fetcher fetcher;
    private final List<String> startLinks;
    private final SearchClusterComponent searchCluster = new SearchClusterComponent();
    private final Cache<String, SecurityFilter> filterCache = Caching.getCachingProvider().getCacheManager()
            .createCache("security-filters-" + System.identityHashCode(this),
                    new MutableConfiguration<String, SecurityFilter>().setStoreByValue(false));

    public ExampleHost(Properties properties) throws Exception {
        // The type's constructor is protected: a host creates it by reflection.
        Constructor<ConfluenceAndaType> constructor = ConfluenceAndaType.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        AndaType type = constructor.newInstance();

        Map<String, String> all = new HashMap<>();
        properties.stringPropertyNames().forEach(name -> all.put(name, properties.getProperty(name)));
        Map<String, String> fetcherOnly = new HashMap<>();
        all.forEach((name, value) -> {
            if (!name.startsWith(FETCHER_PREFIX)) {
                fetcherOnly.put(name, value);
            }
        });
        Map<String, Object> defaults = type.getSchema().getDefaults();
        for (String name : type.getFetcherProperties()) {
            Object value = defaults.get(name);
            if (!all.containsKey(FETCHER_PREFIX + name) && value != null) {
                all.put(FETCHER_PREFIX + name, value instanceof String[] ? String.join(",", (String[]) value) : value.toString());
            }
            if (all.containsKey(FETCHER_PREFIX + name)) {
                fetcherOnly.put(FETCHER_PREFIX + name, all.get(FETCHER_PREFIX + name));
            }
        }
        dataSource = new DataSource(all.get("id"), all.get("collection"), all);
        CrawlConfig.View view = new CrawlConfig.View(new DataSource(all.get("id"), all.get("collection"), fetcherOnly),
                new CrawlConfig.Splitter(new ParsingComponent()));

        fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
        fetcher.validateConfig(view);
        fetcher.init(view);
        startLinks = Arrays.asList((String[]) type.getGlobalStaticProperties().get("startLinks"));
        LOG.info("Loaded the {} connector for data source '{}'", type.getName(), dataSource.getId());
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        ExampleHost host = new ExampleHost(properties);
        try {
            System.out.println("== Crawl");
            Map<String, Content> crawled = host.crawl(Collections.emptyMap());
            print(crawled);
            System.out.println("== Recrawl, handing back each doc's lastModified and signature");
            print(host.crawl(crawled));
            for (String user : Arrays.asList(args).subList(1, args.length)) {
                System.out.println("== Security filter for " + user);
                System.out.println(host.securityFilter(user));
            }
        } finally {
            host.fetcher.shutdown();
        }
    }

    /**
     * Crawls each id reachable from the start links once, handing the fetcher what the previous
     * crawl returned for it; indexed docs and their embedded docs go into the collection. A failed
     * fetch is logged and the crawl goes on.
     */
    public Map<String, Content> crawl(Map<String, Content> previous) {
        Map<String, Content> crawled = new LinkedHashMap<>();
        Deque<String> queue = new ArrayDeque<>(startLinks);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (crawled.containsKey(id)) {
                continue;
            }
            Content before = previous.get(id);
            try {
                Content content = fetcher.fetch(id, before == null ? 0 : before.getLastModified(),
                        before == null ? null : before.getSignature());
                crawled.put(id, content);
                queue.addAll(content.getLinks());
                if (!content.isDiscarded()) {
                    index(content);
                    if (content.hasEmbeddedContent()) {
                        content.getEmbeddedContent().forEach(this::index);
                    }
                }
            } catch (Exception e) {
                LOG.error("Failed to fetch '{}'", id, e);
            }
        }
        return crawled;
    }

    private void index(EmbeddedContent doc) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", doc.getID());
        for (String name : doc.getFieldNames()) {
            List<Object> values = doc.getField(name).getValues();
            fields.put(name, values.size() == 1 ? values.get(0) : values);
        }
        searchCluster.getSolrClientForCollection(dataSource.getCollection()).add(doc.getID(), fields);
    }

    public SecurityFilter securityFilter(String user) throws Exception {
        ConfluenceSecurityFilter filter = Guice.createInjector(
                binder -> binder.bind(SearchClusterComponent.class).toInstance(searchCluster))
                .getInstance(ConfluenceSecurityFilter.class);
        return filter.buildSecurityFilter(dataSource, new Subject(user), filterCache);
    }

    private static void print(Map<String, Content> crawled) throws IOException {
        for (Content content : crawled.values()) {
            System.out.println(content.getID() + " -> " + (content.isDiscarded() ? content.getReason() : "indexed"));
            printFields(content, "    ");
            content.getLinks().forEach(link -> System.out.println("    link " + link));
            if (content.hasEmbeddedContent()) {
                for (EmbeddedContent ec : content.getEmbeddedContent()) {
                    System.out.println("    embedded " + ec.getID());
                    printFields(ec, "        ");
                }
            }
        }
    }

    private static void printFields(EmbeddedContent doc, String indent) {
        for (String name : doc.getFieldNames()) {
            System.out.println(indent + name + " = " + doc.getField(name).getValues());
        }
    }
}
