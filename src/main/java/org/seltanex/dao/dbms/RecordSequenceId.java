/*
 * Keeps a long counter per name in a SerializableSequenceList, with a RecordSequenceMeta that maps
 * each name to its slot. Slot 0 holds the highest slot number handed out, and slots from 1 upward
 * hold the counters. getNo gives a new name the next slot on its first use. The public methods are
 * synchronized, which also covers getNo, and destroy releases both stores.
 */
package org.seltanex.dao.dbms;

import org.seltanex.util.SerializableSequenceList;

/**
 * レコード関連のSequnceID情報.
 */
public class RecordSequenceId {
	/** デフォルトファイル長. */
	private static final int DEFAULT_LENGTH = 32;
	/** SequenceId情報. */
	private SerializableSequenceList sequence = null;
	/** SequenceId定義名META情報. */
	private RecordSequenceMeta meta = null;

	/**
	 * コンストラクタ.
	 */
	private RecordSequenceId() {
	}

	/**
	 * コンストラクタ.
	 *
	 * @param sequenceFileName
	 *            シーケンスファイルを設定します.
	 * @param metaFileName
	 *            SequenceId定義名META情報のファイルを設定します.
	 */
	public RecordSequenceId(String sequenceFileName, String metaFileName)
			throws Exception {
		// Only metaFileName is replaced by its trimmed form; sequenceFileName is passed on as
		// given.
		if ((sequenceFileName == null) || (sequenceFileName.trim().length() <= 0)
				|| (metaFileName == null)
				|| ((metaFileName = metaFileName.trim()).length() <= 0)) {
			throw new IllegalArgumentException("引数は不正です");
		}
		sequence = new SerializableSequenceList(DEFAULT_LENGTH, sequenceFileName);
		meta = new RecordSequenceMeta(metaFileName);
	}

	/**
	 * デストラクタ.
	 */
	@Override
	protected void finalize() throws Exception {
		destroy();
	}

	/**
	 * 解放.
	 */
	public synchronized void destroy() {
		if (sequence != null) {
			sequence.destroy();
		}
		if (meta != null) {
			meta.destroy();
		}
		sequence = null;
		meta = null;
	}

	/**
	 * シーケンス値をクリア.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void clearSequence() throws Exception {
		final int len = sequence.length();
		// Starts at 1 so that slot 0, the slot count, survives: names keep their numbers while
		// every counter returns to 0.
		for (int i = 1; i < len; i++) {
			sequence.set(i, 0L);
		}
	}

	/**
	 * 持っている情報をすべてクリア.
	 *
	 * @throws Exception
	 *             例外.
	 */
	public synchronized void allClear() throws Exception {
		final int len = sequence.length();
		// Also zeroes slot 0, so the next new name is numbered 1 again.
		for (int i = 0; i < len; i++) {
			sequence.set(i, 0L);
		}
	}

	/**
	 * 使用可能か.
	 *
	 * @return boolean [true]の場合、使用可能です.
	 */
	public synchronized boolean isUse() {
		if (sequence == null || !sequence.isUse() || meta == null
				|| !meta.isUse()) {
			return false;
		}
		return true;
	}

	/**
	 * 対象の名前に対して、番号を取得.
	 *
	 * @param name
	 *            対象の名前を設定します.
	 * @return int 番号が返されます.
	 */
	private int getNo(String name) throws Exception {
		int ret;
		if (meta.containsKey(name) == false) {
			int newNo = (int) sequence.get(0);
			// Example: with slot 0 at 0 the first new name gets slot 1, and the next new name gets
			// slot 2.
			if (newNo <= 0) {
				newNo = 1;
			} else {
				newNo += 1;
			}
			// 最大番号を追加.
			sequence.set(0, newNo);

			// 追加すべき領域が足りない場合.
			if(sequence.length() <= newNo) {
				// When the new number reaches the list length, for example 32 of 32, the list
				// grows by 32 slots.
				sequence.addSpace(DEFAULT_LENGTH);
			}

			// Metaに対象の名前に対する番号を追加.
			meta.put(name, newNo);
			ret = newNo;
		} else {
			ret = meta.get(name);
		}
		return ret;
	}

	/**
	 * シーケンスID情報の更新.
	 *
	 * @param name
	 *            対象の名称を設定します.
	 * @param seq
	 *            対象のシーケンス値を設定します.
	 */
	public synchronized void setId(String name, long seq)
			throws Exception {
		// Zero is accepted.
		if (seq <= -1L) {
			throw new IllegalArgumentException(
					"指定シーケンスIDは不正です:" + seq);
		}

		int no = getNo(name);
		// The stored counter only rises: at 10, a seq of 5 leaves 10, and 20 sets 20.
		long now = sequence.get(no);
		// 次のシーケンス値の方が大きい場合.
		if (now < seq) {
			sequence.set(no, seq);
		}
	}

	/**
	 * シーケンスIDを取得.
	 *
	 * @param name
	 *            対象の名称を設定します.
	 * @return long 取得したシーケンス値が設定されます.
	 */
	public synchronized long getId(String name) throws Exception {
		int no = getNo(name);
		return sequence.getId(no);
	}

	/**
	 * シーケンスIDをクリア.
	 *
	 * @param name
	 *            対象の名称を設定します.
	 */
	public synchronized void clearSequence(String name)
			throws Exception {
		// An unknown name first gets a slot, then its counter is set to 0.
		int no = getNo(name);
		sequence.set(no, 0L);
	}
}
