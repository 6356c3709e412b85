/*
 * Declares a report model that computes one numeric metric from a username and three long values.
 */
package com.ixsalia.report.models.metrics;

import com.ixsalia.report.models.ReportModel;

public interface MetricSource  extends ReportModel {
    double calculate(String username, long aliveAt, long revivedAt, long overAt);
}
