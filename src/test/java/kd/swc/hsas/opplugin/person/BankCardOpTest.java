/*
 * Exercises the bank-card save and abandon operations and the change log they write. newCard
 * builds an unsaved main-account card for person 1001. logRows turns each log entry into one
 * comma-joined string of operation type, card id, change type, card number, user name and main
 * flag, ordered by log and then entry, so a single list comparison covers the whole log.
 */
package kd.swc.hsas.opplugin.person;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.OpTestSupport;

class BankCardOpTest extends OpTestSupport {

    private static final String LOG_ROWS = "select concat_ws(',', l.foptype, l.fbankcardid, e.fchangetype, e.fbankcardnum,"
        + " e.fusername, e.fmainaccount) r from t_hsas_bankcardoplog l join t_hsas_bankcardoplogent e on e.fid = l.fid order by l.fid, e.fseq";

    @BeforeEach
    void setUp() {
        seed("seed/person.sql");
    }

    /**
     * Every call uses person 1001 and bank 91 and marks the card as main account; only the number
     * and purpose vary.
     */
    private static DynamicObject newCard(String number, long purpose) {
        DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_perbankcard"));
        card.set("person", 1001L);
        card.set("bankdeposit", 91L);
        card.set("bankcardnum", number);
        card.set("cardpurpose", purpose);
        card.set("mainaccount", true);
        return card;
    }

    private static List<String> logRows() {
        return rows(LOG_ROWS).stream().map(r -> (String) r.get("r")).toList();
    }

    @Test
    void newMainCardDemotesTheOldOne() {
        // With ischangemainaccount=true, saving a new main card clears the main flag on 5001. The
        // log gets a B row for the new card with card id 0, then a C operation on 5001 whose D
        // entry holds the new flag FALSE and whose C entry holds the old TRUE.
        OperationResult result = run("hsas_perbankcard", "save", new DynamicObject[] {newCard("6222000000000003", 81L)},
            "ischangemainaccount=true");
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(false, value("select fmainaccount from t_hsas_perbankcard where fid = 5001"));
        assertEquals("A", value("select fstatus from t_hsas_perbankcard where fbankcardnum = '6222000000000003'"));
        assertEquals(List.of("B,0,D,6222000000000003,,TRUE", "C,5001,D,6222000000000001,张三,FALSE",
            "C,5001,C,6222000000000001,张三,TRUE"), logRows());
    }

    @Test
    void cardRepeatingNumberAndPurposeRefused() {
        // The same number with purpose 81, as on card 5001, is refused; purpose 82 is accepted; an
        // existing card changed to the taken number is also refused when saved.
        OperationResult result = run("hsas_perbankcard", "save", new DynamicObject[] {newCard("6222000000000001", 81L)});
        assertEquals(List.of("所选择的银行卡用途已有此银行卡号，不能重复新增！"), messages(result));
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(1, run("hsas_perbankcard", "save", new DynamicObject[] {newCard("6222000000000001", 82L)}).getSuccessPkIds().size());
        exec("update t_hsas_perbankcard set fbankcardnum = '6222000000000001' where fid = 5002");
        assertEquals(List.of("所选择的银行卡用途已有此银行卡号，不能重复新增！"), messages(run("hsas_perbankcard", "save", new Object[] {5002L})));
    }

    @Test
    void modifiedCardLogsAfterAndBefore() {
        // A stored card is loaded and only the user name changes; the log shows the new name in
        // the D entry and the old name in the C entry.
        DynamicObject card = EntityStore.load("hsas_perbankcard", new QFilter[] {new QFilter("id", "=", 5002L)}, null, 0)[0];
        card.set("username", "Zhang San");
        run("hsas_perbankcard", "save", new DynamicObject[] {card});
        assertEquals(List.of("C,5002,D,6222000000000002,Zhang San,FALSE", "C,5002,C,6222000000000002,张三,FALSE"),
            logRows());
        assertEquals("Zhang San", value("select fusername from t_hsas_perbankcard where fid = 5002"));
    }

    @Test
    void abandonEverySelectedCard() {
        // Both cards are abandoned in the order given, moving to status B, and each logs one A
        // operation with a C entry holding its current values.
        assertEquals(List.of(5002L, 5001L), run("hsas_perbankcard", "donothing_abandon", new Object[] {5002L, 5001L}).getSuccessPkIds());
        assertEquals(List.of("B", "B"), rows("select fstatus from t_hsas_perbankcard where fid in (5002, 5001) order by fid desc")
            .stream().map(r -> r.get("fstatus")).toList());
        assertEquals(List.of("A,5002,C,6222000000000002,张三,FALSE", "A,5001,C,6222000000000001,张三,TRUE"), logRows());
    }
}
