/*
 * Exercises right definitions, grants and checks through RightFactory's updater and checker
 * against one shared database. The org tree is built once per class in buildOrgTree, and its ids
 * are kept in static fields. Each test uses define keys of its own (DEFINE_, GRANT_, CHECK_,
 * AUTHED_, REJ_, DUP_), so grants left by one test cannot change another test's counts.
 * storedAuths reads grant rows directly so tests can see what the updater itself does to stored
 * rows.
 */
package com.obdenix.spirit.right.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdenix.base.metadb.IMetaObject;
import com.obdenix.base.metadb.IMetaObjectImpl;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgUpdater;
import com.obdenix.spirit.org.core.IUnit;
import com.obdenix.spirit.right.client.RightClientException;
import com.obdenix.spirit.right.client.RightFactory;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.core.IRightAuthInfo;
import com.obdenix.spirit.right.core.IRightChecker;
import com.obdenix.spirit.right.core.IRightDefineInfo;
import com.obdenix.spirit.right.core.IRightUpdater;
import com.obdenix.spirit.right.core.RightAuthInfoAdapter;
import com.obdenix.spirit.right.core.righttype.DataRightType;
import com.obdenix.spirit.right.core.utils.StringSerializableUtils;
import com.obdenix.spirit.right.server.entity.IRightAuth;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Right definitions, grants and checks through RightFactory over the local service context (services
 * sprtright_01..08 of this module), with the org stand-in in the same in-memory database:
 * root -> unit -> sub unit -> position -> alice; unit -> bob; carol elsewhere.
 */
public class RightServiceTest {

    /**
     * Org expression used for unit-wide grants: the tests expect such a grant to reach alice three
     * levels down and bob directly below, but not the unit itself.
     */
    private static final String DOWN_TO_EMPLOYEES = "down(level=all):down(orgtype='employee')";
    private static final DataRightType READ = DataRightType.READ;
    private static final DataRightType UPDATE = DataRightType.UPDATE;

    /**
     * Filled by buildOrgTree before any test runs. subUnit sits between unit and alice's position,
     * and carol sits under a separate unit.
     */
    private static String unit, subUnit, alice, bob, carol;
    /**
     * JUnit creates a new instance for each test, so the updater and checker are fetched again for
     * every test method.
     */
    private final IRightUpdater updater = RightFactory.getRightUpdater();
    private final IRightChecker checker = RightFactory.getRightChecker();

    @BeforeClass
    public static void buildOrgTree() {
        IOrgUpdater org = OrgFactory.getOrgUpdater();
        IUnit root = OrgFactory.getOrgFinder().getRoot();
        // Units are created with a null third argument and placed in the tree only by the
        // UNDERLINE relationships added after them.
        IUnit u = org.addUnit("销售部", "unit", null);
        IUnit sub = org.addUnit("华东区", "unit", null);
        IUnit position = org.addUnit("销售员", "position", null);
        org.addRelationShip(root, u, "UNDERLINE");
        org.addRelationShip(u, sub, "UNDERLINE");
        org.addRelationShip(sub, position, "UNDERLINE");
        IUnit other = org.addUnit("财务部", "unit", null);
        org.addRelationShip(root, other, "UNDERLINE");
        unit = u.getId();
        subUnit = sub.getId();
        alice = employee(org, position, "alice");
        bob = employee(org, u, "bob");
        carol = employee(org, other, "carol");
        // Called once, after every unit, employee and relationship has been added.
        org.flush();
    }

    private static String employee(IOrgUpdater org, IUnit parent, String name) {
        // Adds the employee, then links it under the parent by its own UNDERLINE relationship, and
        // returns the new employee id used by the checks.
        String id = org.addEmployee(name, name + "-uid", "", true).getId();
        org.addRelationShip(parent, OrgFactory.getOrgFinder().getOrgObject(id), "UNDERLINE");
        return id;
    }

    /**
     * Saves an order row so it can serve both as the target of an object grant and as the object
     * passed to checkRight.
     */
    private static IMetaObject newOrder(String orderNo, String customer, int amount) {
        IMetaObjectImpl order = new MetaDBTemplate().createNewMetaObject("RIGHTTEST_ORDER");
        order.put("OrderNo", orderNo);
        order.put("Customer", customer);
        order.put("Amount", amount);
        order.save();
        return order;
    }

    /**
     * Queries the grant entity directly instead of going through the updater, so the counts show
     * rows exactly as stored.
     */
    private static List<IRightAuth> storedAuths(String rightDefineKey) {
        return new MetaDBTemplate().query(IRightAuth.ENTITY_NAME, "RightDefineKey = :key",
                Collections.singletonMap("key", rightDefineKey));
    }

    @Test
    public void definesAreCreatedReadAndDeletedWithTheirGrants() {
        assertFalse(updater.hasRightDefine("DEFINE_KEY"));
        assertNull(updater.getRightDefineInfo("DEFINE_KEY"));
        updater.createRightDefine("DEFINE_KEY", "客户", AuthType.OBJECT_KEY, null);
        updater.createRightDefine("DEFINE_FILTER", "大单", AuthType.OBJECT_FILTER, "AMOUNT > 100");
        assertTrue(updater.hasRightDefine("DEFINE_KEY"));
        IRightDefineInfo info = updater.getRightDefineInfo("DEFINE_FILTER");
        assertEquals("大单", info.getRightDefineName());
        assertSame(AuthType.OBJECT_FILTER, info.getRightAuthType());
        assertEquals("AMOUNT > 100", info.getFilterString());
        assertSame(AuthType.OBJECT_KEY, updater.getRightDefineInfo("DEFINE_KEY").getRightAuthType());

        // Deleting the define also removes this grant: storedAuths goes from 1 to empty.
        updater.addRightAuth(alice, null, "K1", "DEFINE_KEY", false, READ);
        assertEquals(1, storedAuths("DEFINE_KEY").size());
        updater.deleteRightDefine("DEFINE_KEY");
        assertFalse(updater.hasRightDefine("DEFINE_KEY"));
        assertTrue(storedAuths("DEFINE_KEY").isEmpty());
    }

    @Test
    public void grantsByKeyByObjectAndByFilterAreListedAndDeleted() {
        updater.createRightDefine("GRANT_KEY", "客户", AuthType.OBJECT_KEY, null);
        // Two right types produce two grant rows, returned in the order given, so index 1 is
        // UPDATE.
        List<IRightAuthInfo> added = updater.addRightAuth(alice, null, "K1", "GRANT_KEY", false, READ, UPDATE);
        assertEquals(2, added.size());
        assertEquals("UPDATE", added.get(1).getAuthRightType());
        List<IRightAuthInfo> listed = updater.getRightAuthInfos("GRANT_KEY", "K1");
        assertEquals(2, listed.size());
        assertEquals(alice, listed.get(0).getAuthOrgObjectId());
        assertEquals(Boolean.FALSE, listed.get(0).getRejectFlag());

        // by object: the define is the entity, the key its Id, or the property the define names
        IMetaObject order = newOrder("NO-12", "张三", 50);
        updater.createRightDefine("RIGHTTEST_ORDER", "订单", AuthType.OBJECT_KEY, null);
        assertTrue(updater.hasRightDefine(order));
        // With no property named on the define, the object key is the order's Id as a string.
        assertEquals(String.valueOf(order.getId()),
                updater.addRightAuth(bob, null, order, false, READ).get(0).getObjectKey());
        assertEquals(1, updater.getRightAuthInfos(order).size());
        updater.deleteRightDefine("RIGHTTEST_ORDER");
        // The define is recreated naming the OrderNo property, so the key becomes the order number
        // "NO-12" instead of the Id.
        updater.createRightDefine("RIGHTTEST_ORDER", "订单", AuthType.OBJECT_KEY, "OrderNo");
        assertEquals("NO-12", updater.addRightAuth(bob, null, order, false, READ).get(0).getObjectKey());
        // The (Object) cast selects the overload that takes an object rather than a string key.
        assertEquals("NO-12", updater.getRightAuthInfos("RIGHTTEST_ORDER", (Object) order).get(0).getObjectKey());

        // filter-type define: grants carry no object key
        updater.createRightDefine("GRANT_FILTER", "大单", AuthType.OBJECT_FILTER, "AMOUNT > 100");
        // The filter overload takes no object key; this grant covers whatever the define's filter
        // matches.
        updater.addRightAuth(unit, DOWN_TO_EMPLOYEES, "GRANT_FILTER", false, READ);
        List<IRightAuthInfo> filterAuths = updater.getRightAuthInfos("GRANT_FILTER");
        assertEquals(1, filterAuths.size());
        assertNull(filterAuths.get(0).getObjectKey());
        assertEquals(DOWN_TO_EMPLOYEES, filterAuths.get(0).getAuthOrgExpression());

        // the rights screen: own grants of an org, and grants reaching it from another org
        updater.addRightAuth(unit, DOWN_TO_EMPLOYEES, "K2", "GRANT_KEY", true, READ);
        // Listing by org returns only the grants given to that org, so unit's reject on K2 appears
        // for unit but not for alice.
        assertEquals(1, updater.getRightAuthInfos("GRANT_KEY", unit, "K2").size());
        assertTrue(updater.getRightAuthInfos("GRANT_KEY", alice, "K2").isEmpty());
        // Matching also follows org expressions, so alice receives unit's K2 grant with its reject
        // flag set.
        assertTrue(updater.getMatchedRightAuths("GRANT_KEY", alice, "K2", READ).get(0).getRejectFlag());
        // The test expects one match for subUnit as well, while carol, outside unit's subtree,
        // gets none.
        assertEquals(1, updater.getMatchedRightAuths("GRANT_KEY", subUnit, "K2", READ).size());
        assertTrue(updater.getMatchedRightAuths("GRANT_KEY", carol, "K2", READ).isEmpty());
        // Matching also filters by right type: the K2 grant is READ only, so asking for UPDATE
        // finds nothing.
        assertTrue(updater.getMatchedRightAuths("GRANT_KEY", alice, "K2", UPDATE).isEmpty());

        // Removes alice's READ grant on K1, which leaves her UPDATE grant as the only K1 row.
        updater.deleteRightAuth(listed.get(0));
        assertEquals(1, updater.getRightAuthInfos("GRANT_KEY", "K1").size());
        // as the rights screen does: every grant of one org, whatever else it holds
        updater.deleteRightAuth(new RightAuthInfoAdapter() {
            @Override
            public String getAuthOrgObjectId() {
                return unit;
            }
        });
        assertEquals(1, updater.getRightAuthInfos("GRANT_KEY").size());
        assertTrue(updater.getRightAuthInfos("GRANT_FILTER").isEmpty());
        // with no condition at all nothing is deleted
        try {
            // An adapter with every field null is refused with error code "9999", and the count
            // afterwards shows nothing was deleted.
            updater.deleteRightAuth(new RightAuthInfoAdapter());
            fail("no condition");
        } catch (RightClientException e) {
            assertEquals("9999", e.getErrorCode());
        }
        assertEquals(1, updater.getRightAuthInfos("GRANT_KEY").size());
    }

    @Test
    public void checkRightByKeyByObjectByOrgExpressionAndByFilter() {
        updater.createRightDefine("CHECK_KEY", "客户", AuthType.OBJECT_KEY, null);
        updater.addRightAuth(alice, null, "A", "CHECK_KEY", false, READ);
        assertTrue(checker.checkRight(alice, "A", "CHECK_KEY", READ));
        assertFalse(checker.checkRight(alice, "A", "CHECK_KEY", UPDATE));
        assertFalse(checker.checkRight(bob, "A", "CHECK_KEY", READ));
        // An unknown define gives false rather than an exception; an unknown org, tested at the
        // end, throws.
        assertFalse(checker.checkRight(alice, "A", "CHECK_NONE", READ));

        // a unit's grant reaches the employees below it, not the unit itself nor others
        updater.addRightAuth(unit, DOWN_TO_EMPLOYEES, "B", "CHECK_KEY", false, READ);
        assertTrue(checker.checkRight(alice, "B", "CHECK_KEY", READ));
        assertTrue(checker.checkRight(bob, "B", "CHECK_KEY", READ));
        assertFalse(checker.checkRight(carol, "B", "CHECK_KEY", READ));
        // The unit holding the grant is not an employee, so the expression does not reach it.
        assertFalse(checker.checkRight(unit, "B", "CHECK_KEY", READ));

        // a reject wins over the grant
        updater.addRightAuth(bob, null, "B", "CHECK_KEY", true, READ);
        // bob holds both the unit-wide grant and his own reject for B; the reject decides.
        assertFalse(checker.checkRight(bob, "B", "CHECK_KEY", READ));
        assertTrue(checker.checkRight(alice, "B", "CHECK_KEY", READ));

        // by object string: the key is the object's Id
        IMetaObject order = newOrder("NO-13", "李四", 50);
        // CHECK_KEY names no property, so the order's key is its Id, and the object check below
        // finds this grant.
        updater.addRightAuth(carol, null, String.valueOf(order.getId()), "CHECK_KEY", false, READ);
        assertTrue(checker.checkRight(carol, (Object) order, "CHECK_KEY", READ));
        assertFalse(checker.checkRight(alice, (Object) order, "CHECK_KEY", READ));

        // filter-type define: the object is matched against the filter in a temporary table
        updater.createRightDefine("CHECK_FILTER", "大单", AuthType.OBJECT_FILTER, "AMOUNT > 100 AND CUSTOMER = '王五'");
        updater.addRightAuth(alice, null, "CHECK_FILTER", false, READ);
        // Amount 500 and customer 王五 satisfy "AMOUNT > 100 AND CUSTOMER = '王五'", so the check
        // passes. The next order, with amount 80, fails it.
        assertTrue(checker.checkRight(alice, (Object) newOrder("NO-13B", "王五", 500), "CHECK_FILTER", READ));
        assertFalse(checker.checkRight(alice, (Object) newOrder("NO-13C", "王五", 80), "CHECK_FILTER", READ));
        assertFalse(checker.checkRight(alice, (Object) newOrder("", "王五", 80), "CHECK_FILTER", READ));
        // The order matches the filter, but bob holds no grant on CHECK_FILTER.
        assertFalse(checker.checkRight(bob, (Object) newOrder("NO-13D", "王五", 500), "CHECK_FILTER", READ));

        try {
            // An org id that does not exist makes the checker throw with code "9999".
            checker.checkRight("424242", "A", "CHECK_KEY", READ);
            fail("unknown org");
        } catch (RightClientException e) {
            assertEquals("9999", e.getErrorCode());
        }
    }

    @Test
    public void authedObjectsIntersectRightTypesAndAreCached() {
        updater.createRightDefine("AUTHED_KEY", "客户", AuthType.OBJECT_KEY, null);
        for (String key : new String[] {"A", "B"}) {
            updater.addRightAuth(alice, null, key, "AUTHED_KEY", false, READ);
        }
        for (String key : new String[] {"B", "C"}) {
            updater.addRightAuth(alice, null, key, "AUTHED_KEY", false, UPDATE);
        }
        updater.addRightAuth(unit, DOWN_TO_EMPLOYEES, "D", "AUTHED_KEY", false, READ, UPDATE);

        // READ: alice's own A and B, plus D through her unit, give {A, B, D}.
        assertEquals(set("A", "B", "D"), new HashSet<String>(updater.getAuthedObjects(alice, "AUTHED_KEY", READ)));
        // Asking for two types keeps only keys held for both: READ {A, B, D} and UPDATE {B, C, D}
        // give {B, D}.
        assertEquals(set("B", "D"), new HashSet<String>(updater.getAuthedObjects(alice, "AUTHED_KEY", READ, UPDATE)));
        assertEquals(set("B", "D"), new HashSet<String>(updater.getCachedAuthedObjects(alice, "AUTHED_KEY", READ, UPDATE)));
        // bob holds nothing of his own here, so only D, reached through his unit, remains.
        assertEquals(set("D"), new HashSet<String>(updater.getAuthedObjects(bob, "AUTHED_KEY", READ, UPDATE)));
        assertTrue(updater.getAuthedObjects(carol, "AUTHED_KEY", READ).isEmpty());
    }

    @Test
    public void serialisedObjectsCountGbkBytesAndReadBack() {
        IMetaObject order = newOrder("NO|1", "张三", 42);
        String text = StringSerializableUtils.convertToString(order);
        // "Customer|张三": 8 + 1 + 4 GBK bytes
        assertTrue(text, text.contains("100000013Customer|张三"));
        // The same count gives 7 + 1 + 4 = 12 for OrderNo|NO|1, where the value's own "|" is
        // written unchanged.
        assertTrue(text, text.contains("100000012OrderNo|NO|1"));
        // The count for Amount|42 is 6 + 1 + 2 = 9.
        assertTrue(text, text.contains("200000009Amount|42"));
        Map<String, Object> back = StringSerializableUtils.convertFromString(text);
        // Names are read back in any case ("customer", "ORDERNO"), and the system fields id,
        // CreateTimeStamp and Version are included; Version is expected to be 1 after one save.
        assertEquals("张三", back.get("customer"));
        assertEquals("NO|1", back.get("ORDERNO"));
        assertEquals(42, back.get("Amount"));
        assertEquals(order.getId(), back.get("id"));
        assertEquals(order.getCreateTimestamp(), back.get("CreateTimeStamp"));
        assertEquals(1, back.get("Version"));
        // an enum property with no value is written as a null item
        String define = StringSerializableUtils.convertToString(new MetaDBTemplate().createNewMetaObject("RIGHTDEFINE"));
        // The count for RightAuthType|NULL is 13 + 1 + 4 = 18.
        assertTrue(define, define.contains("N00000018RightAuthType|NULL"));
        try {
            StringSerializableUtils.convertToString("not a meta object");
            fail("only meta objects");
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }

    @Test
    public void rejectsComeFirstWhateverOrgOrOrderTheyWereGrantedIn() {
        updater.createRightDefine("REJ_KEY", "客户", AuthType.OBJECT_KEY, null);
        // alice's own grant first, then a reject reaching her through her unit
        updater.addRightAuth(alice, null, "E", "REJ_KEY", false, READ);
        updater.addRightAuth(alice, null, "F", "REJ_KEY", false, READ);
        // The reject comes last and through the unit, yet it still overrides alice's own grant on
        // E.
        updater.addRightAuth(unit, DOWN_TO_EMPLOYEES, "E", "REJ_KEY", true, READ);
        assertFalse(checker.checkRight(alice, "E", "REJ_KEY", READ));
        // Exact list equality: E drops out and F is the only key, both with and without the cache.
        assertEquals(Arrays.asList("F"), updater.getAuthedObjects(alice, "REJ_KEY", READ));
        assertEquals(Arrays.asList("F"), updater.getCachedAuthedObjects(alice, "REJ_KEY", READ));
    }

    @Test
    public void duplicateGrantsAreCleanedWhenListed() {
        updater.createRightDefine("DUP_KEY", "客户", AuthType.OBJECT_KEY, null);
        // Three identical READ rows are saved directly, bypassing the updater.
        for (int i = 0; i < 3; i++) {
            IRightAuth auth = (IRightAuth) new MetaDBTemplate().createNewMetaObject(IRightAuth.ENTITY_NAME);
            auth.setAuthOrgId(bob);
            auth.setObjectKey("G");
            auth.setRightDefineKey("DUP_KEY");
            auth.setRejectFlag(false);
            auth.setRightType("READ");
            auth.save();
        }
        updater.addRightAuth(bob, null, "G", "DUP_KEY", false, UPDATE);
        // Three direct rows plus one UPDATE row added through the updater give 4 rows.
        assertEquals(4, storedAuths("DUP_KEY").size());
        // Listing returns one grant per distinct right type, READ and UPDATE, and deletes the two
        // extra READ rows, as the next count of 2 stored rows shows.
        assertEquals(2, updater.getRightAuthInfos("DUP_KEY", "G").size());
        assertEquals(2, storedAuths("DUP_KEY").size());
        assertEquals(2, updater.getRightAuthInfos("DUP_KEY").size());
    }

    private static HashSet<String> set(String... keys) {
        return new HashSet<String>(Arrays.asList(keys));
    }
}
