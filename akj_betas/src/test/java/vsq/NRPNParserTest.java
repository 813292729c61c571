/*
 * Feeds controller number and value pairs to NRPNParser, checks how they are grouped into NRPNData
 * records, and checks the log text NRPNUtils makes from records or raw values.
 */
package vsq;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

public class NRPNParserTest {

	@Test
	public void pairsAreJoinedAndFlushedByTheNextParameter() {
		NRPNParser parser = new NRPNParser();
		// 0x63 and 0x62 set the parameter MSB and LSB; 0x06 and 0x26 set the data MSB and LSB.
		parser.addData(0x63, 0x50);
		parser.addData(0x62, 0x01);
		parser.addData(0x06, 0x01);
		parser.addData(0x26, 0x02);
		// A new parameter LSB flushes the first record, which gives the size 1 below; the note
		// number 60 is stored only once 0x63 arrives.
		parser.addData(0x62, 0x02);
		parser.addData(0x06, 60);
		assertEquals(1, parser.getNRPNDatas().size());
		parser.addData(0x63, 0x50);
		List<NRPNData> datas = parser.getNRPNDatas();
		assertEquals(2, datas.size());
		// The data bytes 1 and 2 are also shown joined: 1 * 128 + 2 = 130.
		assertEquals("Note Message:delay in milisec=1,2,130", NRPNUtils.toLogMessage(datas.get(0)));
		assertEquals("Note Message:note number=60", NRPNUtils.toLogMessage(datas.get(1)));
	}

	@Test
	public void endOfNoteMessageIsStoredAtOnceAndStrayLsbIsIgnored() {
		NRPNParser parser = new NRPNParser();
		parser.addData(0x26, 5);
		assertTrue(parser.getNRPNDatas().isEmpty());
		parser.addData(0x63, 0x50);
		// LSB 0x7f, end of note message, is stored as soon as its data MSB arrives.
		parser.addData(0x62, 0x7f);
		parser.addData(0x06, 127);
		assertEquals(1, parser.getNRPNDatas().size());
		assertEquals("Note Message:end of note message:127", NRPNUtils.toLogMessage(parser.getNRPNDatas().get(0)));
	}

	@Test
	public void decodingRules() {
		assertEquals("Note Message:phoneticSymbol:'a' consonalnt adjustment:64", NRPNUtils.toLogMessage(0x50, 19, 'a', 64));
		assertEquals("Note Message:phoneticSymbol:'a'", NRPNUtils.toLogMessage(0x50, 19, 'a', -1));
		assertEquals("Note Message:Accent=1.0 :100", NRPNUtils.toLogMessage(0x50, 90, 100, -1));
		assertEquals("Program Change:voice type=3", NRPNUtils.toLogMessage(0x53, 2, 3, -1));
		assertEquals("[invalid:]9", NRPNUtils.toLogMessage(0x63, 9, 3, -1));
		assertEquals("nrpn msb=16(0x10),data msb=5(0x5)", NRPNUtils.toLogMessage(0x10, -1, 5, -1));
	}
}
