/*
 * Shared type for the network and SQLite product report sources.
 */
package com.ixsalia.report.models.dispatch;

import com.ixsalia.report.models.ReportModel;

public interface ProductReportSource extends ReportModel {
}
