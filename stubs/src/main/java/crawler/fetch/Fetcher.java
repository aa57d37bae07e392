package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * Stand-in for the host platform's fetcher contract: the host validates and inits a fetcher, then
 * asks it for one id at a time, handing back what the previous crawl saw of that id.
 */
public interface Fetcher {

    void init(CrawlConfig.View config) throws ComponentInitException;

    Content fetch(String id, long lastModified, String signature) throws Exception;

    void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException;

    void shutdown();
}
