// file_list: 呼び出し元のないAPI (読み込みのみ).
