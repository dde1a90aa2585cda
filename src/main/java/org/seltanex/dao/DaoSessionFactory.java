/*
 * Singleton that hands out DaoSession objects bound to database records from a configured
 * RecordFactory, and manages one file-backed sequence under a conf directory. setRecordFactory
 * must run first: it sizes a session pool to the connection manager's maximum. getDaoSession then
 * reuses a free pooled session, or builds a fresh one when every slot is busy. The sequence has
 * its own lock, separate from the instance lock used by the pool and factory accessors.
 */
package org.seltanex.dao;

import org.seltanex.dao.dbms.Record;
import org.seltanex.dao.dbms.RecordFactory;
import org.seltanex.dao.dbms.RecordSequenceId;
import org.seltanex.util.FileUtil;

/**
 * DAOセッションファクトリ.
 */
public class DaoSessionFactory {
	private static final String OUTPUT_SEQ_DIR = "./conf/jseq/";
	private static final String SEQ_FILE = "jseq.seq";
	private static final String SEQ_META_FILE = "jseq.meta";
	
	/**
	 * Built eagerly at class load, so getInstance needs no locking.
	 */
	private static final DaoSessionFactory SNGL = new DaoSessionFactory();
	
	private RecordFactory recordFactory = null;
	/**
	 * Null until setRecordFactory runs, so poolDaoSession cannot be reached through
	 * getDaoSession(Record) before then.
	 */
	private DaoSession[] daoSessions = null;
	
	// JavaSequence関連.
	private RecordSequenceId javaSeq = null;
	/**
	 * Separate monitor so sequence operations never wait on the synchronized pool and factory
	 * methods.
	 */
	private final Object javaSeqSync = new Object();	
	
	/**
	 * インスタンス生成.
	 */
	private DaoSessionFactory() {}
	
	/**
	 * インスタンス取得.
	 * 
	 * @return DaoSessionFactory インスタンスが返されます.
	 */
	public static final DaoSessionFactory getInstance() {
		return SNGL;
	}
	
	/**
	 * レコードファクトリの設定.
	 * 
	 * @param r [in] レコードファクトリを設定します.
	 */
	public synchronized void setRecordFactory(RecordFactory r) {
		recordFactory = r;
		// セッション情報を作成.
		int len = recordFactory.getConnectionManager().getMax();
		// Replaces any earlier pool outright; sessions already handed out from the old array stay
		// with their holders.
		daoSessions = new DaoSession[len];
		for(int i = 0; i < len; i ++) {
			daoSessions[i] = new DaoSession();
		}		
	}
	
	/**
	 * レコードファクトリを取得.
	 * 
	 * @return RecordFactory レコードファクトリが返されます.
	 */
	public synchronized RecordFactory getRecordFactory() {
		return recordFactory;
	}
	
	/**
	 * セッションファクトリ情報を取得.
	 * 
	 * @return DaoSession ファクトリから切り離されたDaoSessionが返されます.
	 * @throws SeltanexDaoException セッションが作成されていない場合は例外.
	 */
	public DaoSession getDaoSession() throws SeltanexDaoException {
		// Without a factory, control falls through to the exception at the end.
		if(recordFactory != null) {
			Record record = null;
			try {
				// コネクションからDBMS接続のレコードを取得.
				record = recordFactory.getRecord();
				// セッションプールからDaoSessionを取得.
				return poolDaoSession(record);
			} catch(Exception e) {
				// If pooling fails after a record was obtained, the record is closed so its
				// connection is not held.
				if(record != null) {
					try { record.close(); } catch(Exception ee) {}
				}
				throw new SeltanexDaoException(e);
			}
		}
		throw new SeltanexDaoException("初期化されていないか、条件が不正です");
	}
	
	/**
	 * セッションファクトリ情報を取得.
	 * 
	 * @param record [in] レコード情報を設定します.
	 * @return DaoSession ファクトリから切り離されたDaoSessionが返されます.
	 * @throws SeltanexDaoException 例外.
	 */
	public DaoSession getDaoSession(Record record) throws SeltanexDaoException {
		// The caller owns and supplies the record, so no factory lookup happens here.
		return poolDaoSession(record);
	}
	
	/**
	 * レコード情報を取得.
	 * 
	 * @return Record レコード情報が返されます.
	 * @throws SeltanexDaoException 初期化されていない場合や取得に失敗した場合は例外.
	 */
	public Record getRecord() throws SeltanexDaoException {
		if(recordFactory != null) {
			Record ret = null;
			try {
				// コネクションからDBMS接続のレコードを取得.
				ret = recordFactory.getRecord();
				return ret;
			} catch(Exception e) {
				if(ret != null) {
					try { ret.close(); } catch(Exception ee) {}
				}
				throw new SeltanexDaoException(e);
			}
		}
		throw new SeltanexDaoException("初期化されていないか、条件が不正です");
	}

	//**********************************************************************
	// Java上でSequenceを操作するメソッド群.
	//**********************************************************************
	
	/**
	 * Java上でSequenceを操作を作成.
	 * 
	 * @throws Exception 例外.
	 */
	public void createJavaSequence() throws Exception {
		synchronized(javaSeqSync) {
			// A sequence still in use is kept; a missing or released one is replaced by a new
			// instance below.
			if(javaSeq != null && javaSeq.isUse()) {
				return;
			} else if(!FileUtil.isDirExists(OUTPUT_SEQ_DIR)) {
				FileUtil.mkdirs(OUTPUT_SEQ_DIR);
			}
			javaSeq = new RecordSequenceId(
				OUTPUT_SEQ_DIR + SEQ_FILE, OUTPUT_SEQ_DIR + SEQ_META_FILE);
		}
	}
	
	/**
	 * Java上のSequenceを解除.
	 */
	public void clearJavaSequence() {
		synchronized(javaSeqSync) {
			if(javaSeq != null) {
				javaSeq.destroy();
			}
			javaSeq = null;			
		}
	}
	
	/**
	 * Java上のSequenceを削除.
	 */
	public void deleteJavaSequence() {
		synchronized(javaSeqSync) {
			if(javaSeq != null) {
				try {
					// javaSeqを削除.
					javaSeq.allClear();
				} catch(Exception e) {}
				// destroy runs even when allClear failed, since its exception is swallowed.
				javaSeq.destroy();
			}
			javaSeq = null;
			// メタデータを削除.
			try {
				// The meta file is removed even when no sequence instance existed.
				FileUtil.removeFile(OUTPUT_SEQ_DIR + SEQ_META_FILE);
			} catch(Exception e) {}
		}
	}

	/**
	 * Java上のSequenceを取得.
	 * 
	 * @return RecordSequenceId Java上のSequenceが返されます.
	 */
	public RecordSequenceId getJavaSequence() {
		synchronized(javaSeqSync) {
			return javaSeq;
		}
	}
	
	/**
	 * Java上のSequenceが存在するかチェック.
	 * 
	 * @return boolean [true]の場合、javaSequenceが存在します.
	 */
	public boolean isJavaSequence() {
		synchronized(javaSeqSync) {
			return javaSeq != null;
		}
	}
	
	/**
	 * オブジェクトを取得.
	 * 
	 * @param record [in] レコード情報を設定します.
	 * @return DaoSession DaoSessionが返されます.
	 */
	private synchronized DaoSession poolDaoSession(Record record) {
		// 物理空いてるところからデータを返す.
		int len = daoSessions.length;
		for(int i = 0; i < len; i ++) {
			DaoSession s = daoSessions[i];
			// Takes the first free slot; with three slots and 0 and 1 busy, slot 2 is returned.
			if(!s.isUsedObject()) {
				s.create(record);
				return s;
			}
		}
		// 存在しない場合は、都度構築.
		DaoSession ret = new DaoSession();
		ret.create(record);
		return ret;
	}
}
