/*
 * Declares no members of its own; the queryRows, setSqlPrefix and setDatabase operations that
 * implementations override are inherited through ReportModel.
 */
package com.ixsalia.report.models.source;

import com.ixsalia.report.models.ReportModel;

public interface ReportDataSource extends ReportModel {
}
