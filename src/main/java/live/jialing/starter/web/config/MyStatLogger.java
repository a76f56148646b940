/*
 * Druid statistics logger that adds nothing to the behaviour it inherits from the adapter.
 */
package live.jialing.starter.web.config;

import com.alibaba.druid.pool.DruidDataSourceStatLogger;
import com.alibaba.druid.pool.DruidDataSourceStatLoggerAdapter;

public class MyStatLogger  extends DruidDataSourceStatLoggerAdapter implements DruidDataSourceStatLogger {
}
