/*
 * Integration tests that drive Sync2DifyServiceImpl against two PostgreSQL databases and an
 * in-process HTTP server from DifyServer, then check the dify accounts and tenant_account_joins
 * tables directly. The server and the Spring context are started once for the whole class. Before
 * each test both databases are reloaded from SQL scripts, and the dify address in ibps_common_vars
 * is rewritten to the server's real port. The server's in-memory tokens are not reset between
 * tests.
 */
package com.lc.ibps.dify.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.sun.net.httpserver.HttpServer;

import dify.DifyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Needs stubs/postgres.sh to have run. The dify stand-in runs in this JVM on a free port, and the
 * service comes from a context built as DifySyncApplication builds it.
 */
class Sync2DifyServiceImplTest {
    /**
     * Connects straight to the dify database, outside the Spring context, with fixed local
     * credentials; tests use it to seed and inspect rows.
     */
    private static final JdbcTemplate dify = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/dify", "postgres", "postgres"));
    private static HttpServer difyServer;
    private static AnnotationConfigApplicationContext context;
    private static JdbcTemplate ibps;
    private static Sync2DifyServiceImpl service;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the operating system pick a free port; reload reads the actual one back
        // through getAddress.
        difyServer = DifyServer.start(0);
        // Scanning com.lc.ibps registers the @Configuration and @Component classes under that
        // package, which supply the ibps JdbcTemplate and the service bean.
        context = new AnnotationConfigApplicationContext("com.lc.ibps");
        ibps = context.getBean(JdbcTemplate.class);
        service = context.getBean(Sync2DifyServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        difyServer.stop(0);
    }

    @BeforeEach
    void reload() throws IOException {
        // Runs before every test, so each one starts from the rows these scripts create, whatever
        // earlier tests inserted, banned or deleted.
        ibps.execute(Files.readString(Path.of("stubs/ibps.sql")));
        dify.execute(Files.readString(Path.of("stubs/dify.sql")));
        ibps.update("update ibps_common_vars set value_ = replace(value_, 'http://localhost:5001', ?)", "http://localhost:" + difyServer.getAddress().getPort());
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no account has the email, so a
     * missing account fails the test rather than comparing null.
     */
    private static String status(String email) {
        return dify.queryForObject("select status from accounts where email = ?", String.class, email);
    }

    private static int accounts() {
        return dify.queryForObject("select count(*) from accounts", Integer.class);
    }

    @Test
    void saveRegistersNewEmployeesAndSetsStatusOfKnownOnes() {
        service.save(new PartyEmployeePo("Ann Lee", "ann@example.com", "actived"));
        assertEquals("Ann Lee", dify.queryForObject("select name from accounts where email = 'ann@example.com'", String.class));
        assertEquals("active", status("ann@example.com"));
        // Saving a known email again with a status other than actived bans the existing account
        // instead of adding a second one.
        service.save(new PartyEmployeePo("Ann Lee", "ann@example.com", "locked"));
        assertEquals("banned", status("ann@example.com"));
        // An employee unknown to dify who is already locked still ends up with an account, marked
        // banned.
        service.save(new PartyEmployeePo("Bob Wu", "bob@example.com", "locked"));
        assertEquals("banned", status("bob@example.com"));
    }

    @Test
    void syncRegistersAllEmployeesOverTwoPagesAndBansInactiveOnes() {
        // Ids are zero-padded to two digits so that ordering by id_ keeps 1..21 in numeric order
        // even as text, followed by 98 and 99. That gives 23 employee rows, 21 of them actived.
        ibps.update("insert into ibps_party_employee select lpad(i::text, 2, '0'), 'User ' || i, 'u' || i || '@example.com', 'actived' from generate_series(1, 21) i");
        ibps.update("insert into ibps_party_employee values ('98', 'Left', 'left@example.com', 'locked'), ('99', 'Locked', 'locked@example.com', 'locked')");
        // u21 exists but is banned, and left exists but is active, so sync must both reactivate
        // and ban accounts it did not create.
        dify.update("insert into accounts (name, email, status) values ('u21', 'u21@example.com', 'banned'), ('left', 'left@example.com', 'active')");
        service.sync();
        assertEquals(24, accounts());
        // 22 active means admin plus u1..u21, so u21 went from banned back to active.
        assertEquals(22, dify.queryForObject("select count(*) from accounts where status = 'active'", Integer.class));
        assertEquals(List.of("banned", "banned"), List.of(status("left@example.com"), status("locked@example.com")));
    }

    @Test
    void logicDeleteBansOnlyTheGivenAccounts() {
        dify.update("insert into accounts (name, email, status) values ('a', 'a@example.com', 'active'), ('b', 'b@example.com', 'active'), ('c', 'c@example.com', 'active')");
        service.LogicDelete(List.of("a@example.com", "b@example.com"));
        // All three rows remain; only the two listed emails change status.
        assertEquals(List.of("banned", "banned", "active"), List.of(status("a@example.com"), status("b@example.com"), status("c@example.com")));
    }

    @Test
    void deleteRemovesAccountAndItsJoinOnly() {
        service.save(new PartyEmployeePo("Ann Lee", "ann@example.com", "actived"));
        // 2 joins: the admin's from the script plus the one the invite created for Ann.
        assertEquals(2, dify.queryForObject("select count(*) from tenant_account_joins", Integer.class));
        service.delete(List.of("ann@example.com"));
        // Only the admin account is left, its owner join survives, and Ann's join is gone with her
        // account.
        assertEquals(1, accounts());
        assertEquals("owner", dify.queryForObject("select role from tenant_account_joins j join accounts a on a.id = j.account_id where a.email = 'admin@example.com'", String.class));
        assertEquals(1, dify.queryForObject("select count(*) from tenant_account_joins", Integer.class));
    }

    @Test
    void saveOfNewEmployeeFailsWhenAdminCannotLogIn() {
        // Corrupts the password inside the stored JSON, so logging in to the dify server with the
        // stored credentials gets a 401.
        ibps.update("update ibps_common_vars set value_ = replace(value_, '\"password\": \"Admin123456\"', '\"password\": \"wrong\"')");
        assertThrows(BaseException.class, () -> service.save(new PartyEmployeePo("Ann Lee", "ann@example.com", "actived")));
        // The count stays at the script's single account, so the failure comes before any invite
        // inserts a row.
        assertEquals(1, accounts());
    }
}
