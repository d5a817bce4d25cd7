/*
 * Servlet filter: for each request whose context-relative path matches no allowed Ant pattern, it
 * scans every parameter value against one case-insensitive pattern. On the first hit it answers
 * 403 with a plain-text message and does not continue the chain. The allowed patterns come from
 * the allowedPaths init parameter and are read once in init, so the allowlist only applies after
 * init has run.
 */
package com.torrorex.actuator.sqlinjection.filter;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * sql注入防护filter：白名单路径直接放行，其余请求的参数值带有sql注入特征时返回403
 */
public class SqlInjectionFilter implements Filter {

    /**
     * sql注入特征：引号、注释符、union select、or 1=1、drop/delete 等语句
     */
    private static final Pattern SQL_INJECTION_PATTERN = Pattern.compile(
            "'|--|/\\*|#|\\bunion\\b.*\\bselect\\b|\\bor\\b\\s+(\\w+)\\s*=\\s*\\1\\b"
                    + "|\\b(drop|truncate|alter)\\s+table\\b|\\bdelete\\s+from\\b|\\binsert\\s+into\\b"
                    + "|\\bupdate\\b\\s+\\w+\\s+\\bset\\b|\\bexec(ute)?\\b\\s",
            Pattern.CASE_INSENSITIVE);

    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Stays empty until init finds a non-empty parameter, so by default no path is exempt.
     */
    private String[] allowedPaths = new String[0];

    @Override
    public void init(FilterConfig filterConfig) {
        String paths = filterConfig.getInitParameter("allowedPaths");
        if (!StringUtils.isEmpty(paths)) {
            allowedPaths = StringUtils.tokenizeToStringArray(paths, ",");
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The context path is cut off, e.g. /app/ok under the context /app is matched as /ok.
        String path = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        // The allowlist is checked first, so parameters on allowed paths are never scanned.
        if (!isAllowedPath(path) && hasSqlInjection(httpRequest)) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            httpResponse.setContentType("text/plain;charset=UTF-8");
            // The content type is set before getWriter so that its charset applies to the writer.
            httpResponse.getWriter().write("request parameter has sql injection");
            return;
        }
        chain.doFilter(request, response);
    }

    private boolean isAllowedPath(String path) {
        for (String allowedPath : allowedPaths) {
            if (pathMatcher.match(allowedPath, path)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSqlInjection(HttpServletRequest request) {
        // Only query and form parameters are in this map. A JSON or other raw body is not
        // inspected.
        for (String[] values : request.getParameterMap().values()) {
            for (String value : values) {
                // find matches anywhere in the value, so a value that just contains an apostrophe
                // is rejected.
                if (SQL_INJECTION_PATTERN.matcher(value).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }
}
