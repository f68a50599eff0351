// Stand-in for the host platform's data access: its PostgreSQL database (properties ibps.db.*),
// the variable service and the employee repository that Sync2DifyServiceImpl is given.
package com.lc.ibps;

import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.common.system.persistence.entity.VarsPo;
import com.lc.ibps.common.system.service.IVarsService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.repository.PartyEmployeeRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

@Configuration
public class PlatformConfig {
    @Bean
    public JdbcTemplate jdbcTemplate(@Value("${ibps.db.url:jdbc:postgresql://localhost:5432/ibps}") String url,
            @Value("${ibps.db.username:postgres}") String username, @Value("${ibps.db.password:postgres}") String password) {
        return new JdbcTemplate(new DriverManagerDataSource(url, username, password));
    }

    @Bean
    public IVarsService varsService(JdbcTemplate jdbcTemplate) {
        return alias -> new VarsPo(jdbcTemplate.queryForObject("select value_ from ibps_common_vars where alias_ = ?", String.class, alias));
    }

    /** Rows come ordered by id_, one page at a time. */
    @Bean
    public PartyEmployeeRepository partyEmployeeRepository(JdbcTemplate jdbcTemplate) {
        return queryFilter -> {
            DefaultPage page = ((DefaultQueryFilter) queryFilter).getPage();
            Integer count = jdbcTemplate.queryForObject("select count(*) from ibps_party_employee", Integer.class);
            List<PartyEmployeePo> rows = jdbcTemplate.query("select name_, email_, status_ from ibps_party_employee order by id_ limit ? offset ?",
                    (rs, rowNum) -> new PartyEmployeePo(rs.getString("name_"), rs.getString("email_"), rs.getString("status_")),
                    page.limit(), (page.page() - 1) * page.limit());
            return new PageList<>(rows, new PageResult(page.page() * page.limit() < count));
        };
    }
}
