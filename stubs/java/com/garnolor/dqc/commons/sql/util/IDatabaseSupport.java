// Stand-in for the host's database support; only passed through, no database is used.
package com.garnolor.dqc.commons.sql.util;

public interface IDatabaseSupport {
}
