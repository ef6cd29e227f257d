/*
 * Runs a list of AbstractFilter objects one at a time for a single request. Each filter receives
 * this chain and passes control on by calling doNextFilter. The chain is marked finished only when
 * a call arrives after the last filter has run.
 */
package com.selnotix.sso.client;

import com.selnotix.sso.client.filter.AbstractFilter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * 依次执行过滤器，全部执行完毕时标记为完成
 */
public class EKPSSOChain {

    private List<AbstractFilter> filters;

    private EKPSSOContext context;

    /**
     * Position of the next filter to run. It only ever grows, so one chain serves exactly one
     * request.
     */
    private int index = 0;

    private boolean finish = false;

    public EKPSSOChain(List<AbstractFilter> filters, EKPSSOContext context) {
        this.filters = filters;
        this.context = context;
    }

    public void doNextFilter() throws IOException, ServletException {
        // index moves past the filter before the filter runs, so the filter's own doNextFilter
        // call starts the next one. With a single filter that calls on, the second call finds
        // index 1 equal to size 1 and sets finish.
        if (index < filters.size())
            filters.get(index++).doFilter(context, this);
        else
            finish = true;
    }

    public boolean isFinish() {
        return finish;
    }
}
