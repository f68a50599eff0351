/*
 * Mirrors the organisation's employees into Dify accounts. New accounts are created through Dify's
 * HTTP endpoints, while status changes and deletions are direct SQL against Dify's accounts table.
 * Each public method first loads endpoint and database settings with getDifyMsg, then builds its
 * own JdbcTemplate over Dify's database. New emails go through register, which chains invite,
 * check, reset-password, login, setting and activate on one invitation token. Emails that already
 * exist only get their status column set to active or banned; sync does this for every employee
 * page by page, save for a single employee.
 */
package com.lc.ibps.dify.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.common.system.persistence.entity.VarsPo;
import com.lc.ibps.common.system.service.IVarsService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Service;

@Service
public class Sync2DifyServiceImpl {
    protected final static Logger logger = LoggerFactory.getLogger(Sync2DifyServiceImpl.class);

    private PartyEmployeeRepository partyEmployeeRepository;
    private IVarsService varsService;

    /**
     * Password that login sends when a newly invited account first signs in; the literal
     * placeholder is used when the property is unset.
     */
    @Value("${com.lc.dify.default.password:CHANGE_ME}")
    private String difyDefaultPassword;

    @Autowired
    public void setPartyEmployeeRepository(PartyEmployeeRepository partyEmployeeRepository) {
        this.partyEmployeeRepository = partyEmployeeRepository;
    }

    @Autowired
    public void setVarsService(IVarsService varsService) {
        this.varsService = varsService;
    }

    /**
     * Matches the employee to a Dify account by email and either updates its status or registers
     * it, so the same call serves both create and edit.
     */
    public void save(PartyEmployeePo employeePo) {
        DifyPo difyPo = getDifyMsg();
        JdbcTemplate jdbcTemplate = jdbcTemplate(difyPo);
        // 查询已有账号
        Set<String> existEmails = getDifyEmails(jdbcTemplate);
        String email = employeePo.getEmail();
        // Membership is an exact string match in a HashSet, so emails differing only in letter
        // case are treated as different accounts.
        if (existEmails.contains(email)) {
            String status = "";
            if (UserStatus.ACTIVED.getValue().equals(employeePo.getStatus())) {
                status = "active";
            } else {
                status = "banned";
            }
            updateAccount(jdbcTemplate, email, status);
        } else {
            // The admin token is only needed to send an invitation, so the admin login happens
            // only on the registration branch.
            String adminToken = getSuperToken(difyPo);
            Map<String, String> headers = Maps.newHashMap();
            headers.put("Authorization", "Bearer " + adminToken);
            register(difyPo, headers, email, employeePo.getName());
            // Registration ends by activating the account, so an employee whose status is not
            // ACTIVED is banned straight afterwards.
            if (!UserStatus.ACTIVED.getValue().equals(employeePo.getStatus())) {
                updateAccount(jdbcTemplate, email, "banned");
            }
        }
    }

    /**
     * Hard delete: each email triggers deleteAccount, which also runs the orphaned-membership
     * cleanup once per email.
     */
    public void delete(List<String> emails) {
        DifyPo difyPo = getDifyMsg();
        JdbcTemplate jdbcTemplate = jdbcTemplate(difyPo);
        for (String email : emails) {
            deleteAccount(jdbcTemplate, email);
        }
    }

    /**
     * Soft delete: bans all given emails in a single IN update and keeps the rows.
     */
    public void LogicDelete(List<String> emails) {
        DifyPo difyPo = getDifyMsg();
        JdbcTemplate jdbcTemplate = jdbcTemplate(difyPo);
        updateAccounts(jdbcTemplate, emails, "banned");
    }

    /**
     * Fetches the admin token and the existing Dify emails once, then walks all employees,
     * registering missing ones and batching status updates for the rest.
     */
    public void sync() {
        try {
            DifyPo difyPo = getDifyMsg();

            String adminToken = getSuperToken(difyPo);

            Map<String, String> headers = Maps.newHashMap();
            headers.put("Authorization", "Bearer " + adminToken);

            JdbcTemplate jdbcTemplate = jdbcTemplate(difyPo);

            // 查询已有账号
            Set<String> existEmails = getDifyEmails(jdbcTemplate);

            // 分页查询全部员工账号
            boolean hasNext = true;
            // One filter object is reused; only its page is replaced on each pass.
            QueryFilter qf = new DefaultQueryFilter();
            List<PartyEmployeePo> employeeList = Lists.newArrayList();
            PageList<PartyEmployeePo> pageList = null;
            PageResult pageResult = null;
            int page = 1;
            // With 20 per page, the pageResult's hasNextPage flag alone decides whether another
            // page is requested.
            int limit = 20;
            // Both lists are declared outside the loop and never cleared, so each page's updates
            // also reapply the statuses of emails gathered on earlier pages.
            List<String> activeList = Lists.newArrayList();
            List<String> bannedList = Lists.newArrayList();
            while (hasNext) {
                qf.setPage(new DefaultPage(page, limit));
                employeeList = partyEmployeeRepository.query(qf);
                // The cast relies on the repository returning a PageList that carries the paging
                // result.
                pageList = (PageList<PartyEmployeePo>) employeeList;
                pageResult = pageList.getPageResult();
                hasNext = pageResult.isHasNextPage();
                //同步前后相互检查账号状态
                for (PartyEmployeePo employeePo : pageList) {
                    String email = employeePo.getEmail();
                    if (existEmails.contains(email)) {
                        if (UserStatus.ACTIVED.getValue().equals(employeePo.getStatus())) {
                            activeList.add(email);
                        } else {
                            bannedList.add(email);
                        }
                    } else {
                        // New employees are registered immediately, one HTTP chain each, while
                        // status changes wait for the batched updates after the page.
                        register(difyPo, headers, email, employeePo.getName());
                        if (!UserStatus.ACTIVED.getValue().equals(employeePo.getStatus())) {
                            bannedList.add(email);
                        }
                    }
                }
                // The guards skip the update when a list is empty, since updateAccounts would
                // otherwise build an empty in () clause.
                if (CollUtil.isNotEmpty(activeList)) {
                    updateAccounts(jdbcTemplate, activeList, "active");
                }
                if (CollUtil.isNotEmpty(bannedList)) {
                    updateAccounts(jdbcTemplate, bannedList, "banned");
                }
                page++;
            }
        } catch (Exception e) {
            // Rethrows unchanged; the try block adds no handling of its own.
            throw e;
        }
    }

    /**
     * Runs the full invitation flow for one email. Each step throws BaseException on a non-2xx
     * response or an unsuccessful result, so a failure part way leaves the later steps unrun.
     */
    private void register(DifyPo difyPo, Map<String, String> headers, String email, String name) {
        // 发送邀请
        ArrayList<Map<String, String>> data2 = invite(difyPo, headers, email);
        String url = MapUtil.getStr(data2.get(0), "url");
        // Takes everything after the first "token=" (6 characters); for example, a url ending in
        // "?email=a&token=xyz" gives "xyz".
        String invite_token = url.substring(url.indexOf("token=") + 6);
        // Invitation Check
        Map<String, Object> data3 = check(difyPo, email, invite_token);
        // workspace_id comes from check's data map and is passed into both the reset-password and
        // setting requests.
        String workspace_id = MapUtil.getStr(data3, "workspace_id");
        // reset-password
        resetPassword(difyPo, email, invite_token, workspace_id);
        // 重新登陆
        login(difyPo, email, invite_token);
        // setting
        setting(difyPo, email, invite_token, workspace_id);
        // 激活
        activate(difyPo, name, invite_token);
    }

    /**
     * GETs the setting page with the invitation parameters; only the HTTP status is checked and
     * the body is not parsed.
     */
    private void setting(DifyPo difyPo, String email, String invite_token, String workspace_id) {
        String params6 = "?email=" + URLUtil.encodeAll(email) + "&token=" + invite_token + "&workspace_id=" + workspace_id + "&invite_token=" + invite_token + "&_rsc=1s3gh";
        HttpResponse response6 = HttpRequest.get(difyPo.getBaseUrl() + difyPo.getSettingUri() + params6).execute();
        if (!response6.isOk()) {
            logger.debug("dify setting error: {}", response6.body());
            throw new BaseException(response6.body());
        }
    }

    /**
     * GETs the reset-password page with the same invitation parameters as setting; success means
     * only a 2xx status.
     */
    private void resetPassword(DifyPo difyPo, String email, String invite_token, String workspace_id) {
        String params4 = "?email=" + URLUtil.encodeAll(email) + "&token=" + invite_token + "&workspace_id=" + workspace_id + "&invite_token=" + invite_token + "&_rsc=1oelp";
        HttpResponse response4 = HttpRequest.get(difyPo.getBaseUrl() + difyPo.getResetPasswordUri() + params4).execute();
        if (!response4.isOk()) {
            logger.debug("dify reset password error: {}", response4.body());
            throw new BaseException(response4.body());
        }
    }

    /**
     * Completes registration with the employee's name, the invite token, the configured language
     * and a fixed Asia/Shanghai timezone. It needs both a 2xx status and result equal to success.
     */
    private void activate(DifyPo difyPo, String name, String invite_token) {
        Map<String, Object> map7 = new HashMap<>();
        map7.put("name", name);
        map7.put("token", invite_token);
        map7.put("interface_language", difyPo.getLanguage());
        map7.put("timezone", "Asia/Shanghai");
        HttpResponse response7 = HttpRequest.post(difyPo.getBaseUrl() + difyPo.getActivateUri())
                .body(JacksonUtil.toJsonString(map7)).execute();
        if (!response7.isOk()) {
            logger.error("activate error: {}", response7.body());
            throw new BaseException(response7.body());
        }
        Map<String, Object> respMap7 = JacksonUtil.toMap(response7.body());
        String result7 = MapUtil.getStr(respMap7, "result");
        if (!"success".equals(result7)) {
            throw new BaseException(response7.body());
        }
    }

    /**
     * Signs in as the new account with the default password plus the invite token; a 2xx status
     * alone is not enough without result success.
     */
    private void login(DifyPo difyPo, String email, String invite_token) {
        Map<String, Object> map5 = new HashMap<>();
        map5.put("email", email);
        map5.put("password", difyDefaultPassword);
        map5.put("language", difyPo.getLanguage());
        map5.put("invite_token", invite_token);
        map5.put("remember_me", true);
        HttpResponse response5 = HttpRequest.post(difyPo.getBaseUrl() + difyPo.getLoginUri())
                .body(JacksonUtil.toJsonString(map5)).execute();
        if (!response5.isOk()) {
            logger.debug("dify login error: {}", response5.body());
            throw new BaseException(response5.body());
        }
        Map<String, Object> respMap5 = JacksonUtil.toMap(response5.body());
        String result5 = MapUtil.getStr(respMap5, "result");
        if (!"success".equals(result5)) {
            throw new BaseException(response5.body());
        }
    }

    /**
     * Validates the invite token for the email. It throws when is_valid is false and otherwise
     * returns the response's data map, from which register reads workspace_id.
     */
    private Map<String, Object> check(DifyPo difyPo, String email, String invite_token) {
        String params3 = "?email=" + URLUtil.encodeAll(email) + "&token=" + invite_token;
        HttpResponse response3 = HttpRequest.get(difyPo.getBaseUrl() + difyPo.getCheckUri() + params3).execute();
        if (!response3.isOk()) {
            logger.debug("dify check error: {}", response3.body());
            throw new BaseException(response3.body());
        }
        Map<String, Object> respMap3 = JacksonUtil.toMap(response3.body());
        Boolean result3 = MapUtil.getBool(respMap3, "is_valid");
        if (false == result3) {
            throw new BaseException(response3.body());
        }
        return MapUtil.get(respMap3, "data", Map.class);
    }

    /**
     * Invites one email with the editor role. The returned invitation_results list's first entry
     * carries the url that register parses for the token.
     */
    private ArrayList<Map<String, String>> invite(DifyPo difyPo, Map<String, String> headers, String email) {
        Map<String, Object> map2 = new HashMap<>();
        map2.put("role", "editor");
        map2.put("language", difyPo.getLanguage());
        map2.put("emails", Lists.newArrayList(email));
        HttpResponse response2 = HttpRequest.post(difyPo.getBaseUrl() + difyPo.getInviteEmailUri()).addHeaders(headers)
                .body(JacksonUtil.toJsonString(map2)).execute();
        if (!response2.isOk()) {
            logger.error("Invite Email error: {}", response2.body());
            throw new BaseException(response2.body());
        }
        Map<String, Object> respMap2 = JacksonUtil.toMap(response2.body());
        String result2 = MapUtil.getStr(respMap2, "result");
        if (!"success".equals(result2)) {
            throw new BaseException(response2.body());
        }
        return MapUtil.get(respMap2, "invitation_results", ArrayList.class);
    }

    // 获取dify信息
    private DifyPo getDifyMsg() {
        // The variable alias comes from configuration and defaults to "dify".
        String alias = AppUtil.getProperty("com.lc.dify.sync.alias", String.class, "dify");
        VarsPo varsPo = varsService.getByAlias(alias);
        // The variable's value is JSON holding base URL, endpoint URIs, admin credentials,
        // language and database connection details.
        return JacksonUtil.getDTO(varsPo.getValue(), DifyPo.class);
    }

    /**
     * Logs in with the admin credentials from the settings. It returns an empty string on a
     * non-2xx status or a non-success result instead of throwing, and callers put that value into
     * the Bearer header as is.
     */
    private String getSuperToken(DifyPo difyPo) {
        Map<String, Object> map1 = new HashMap<>();
        map1.put("email", difyPo.getEmail());
        map1.put("password", difyPo.getPassword());
        map1.put("language", difyPo.getLanguage());
        map1.put("remember_me", true);
        HttpResponse response1 = HttpRequest.post(difyPo.getBaseUrl() + difyPo.getLoginUri())
                .body(JacksonUtil.toJsonString(map1)).execute();
        if (!response1.isOk()) {
            logger.error("login error: {}", response1.body());
            return "";
        }
        Map<String, Object> respMap1 = JacksonUtil.toMap(response1.body());
        String result1 = MapUtil.getStr(respMap1, "result");
        if (!"success".equals(result1)) {
            return "";
        }
        Map<String, Object> data1 = MapUtil.get(respMap1, "data", Map.class);
        String token = MapUtil.getStr(data1, "access_token");
        logger.debug("adminToken obtained");
        return token;
    }

    /**
     * DriverManagerDataSource opens a new connection for every operation with no pooling, and each
     * public method builds its own instance.
     */
    private JdbcTemplate jdbcTemplate(DifyPo difyPo) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(difyPo.getDriverClass());
        dataSource.setUrl(difyPo.getDbUrl());
        dataSource.setUsername(difyPo.getDbUsername());
        dataSource.setPassword(difyPo.getDbPassword());

        return new JdbcTemplate(dataSource);
    }

    /**
     * Reads every email in Dify's accounts table into a set so each employee lookup is a hash
     * check.
     */
    private Set<String> getDifyEmails(JdbcTemplate jdbcTemplate) {
        String sql1 = "select email from accounts";
        List<String> emails = jdbcTemplate.query(sql1, (rs, rowNum) -> rs.getString("email"));
        return Sets.newHashSet(emails);
    }

    private void updateAccount(JdbcTemplate jdbcTemplate, String email, String status) {
        String sql = "update accounts set status = ? where email = ?";
        jdbcTemplate.update(sql, status, email);
    }

    private void updateAccounts(JdbcTemplate jdbcTemplate, List<String> emails, String status) {
        // Builds one placeholder per email; for example, three emails give "in (?,?,?)" with args
        // [status, e1, e2, e3], so status binds first.
        String sql = "update accounts set status = ? where email in (" + StrUtil.repeatAndJoin("?", emails.size(), ",") + ")";
        List<String> args = Lists.newArrayList();
        args.add(status);
        args.addAll(emails);
        jdbcTemplate.update(sql, args.toArray());
    }

    /**
     * Removes the account row first, then any tenant_account_joins rows whose left-joined account
     * is missing or has a null name. The order matters because the cleanup finds orphans only
     * after the account is gone.
     */
    private void deleteAccount(JdbcTemplate jdbcTemplate, String email) {
        String sql1 = "delete from accounts where email = ?";
        String sql2 = "delete from tenant_account_joins a where a.account_id in (select b.account_id from tenant_account_joins b left join accounts c on c.id=b.account_id where c.name is null)";
        jdbcTemplate.update(sql1, email);
        jdbcTemplate.update(sql2);
    }


}
