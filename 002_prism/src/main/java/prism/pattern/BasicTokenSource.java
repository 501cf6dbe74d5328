/*
 * Wraps a vector as a token cursor: each element becomes a Token tagged with its index, an end
 * marker closes the list, and next advances while peek looks ahead.
 */
package prism.pattern;

import java.util.Vector;

class BasicTokenSource {
  Vector tokens_;
  int pos_ = -1;
  
  public BasicTokenSource (Vector v) {
    
    tokens_ = new Vector();
    for (int i = 0; i < v.size(); i++) 
      tokens_.add(new Token(v.get(i).toString(),i)); 
    tokens_.add(new Token("__END__",-1)); // marker for end of tokens
  }

  public Token peek() {
    // if there is no next token return null 
    if (pos_ + 1 == tokens_.size()) return null;
    return (Token) tokens_.get(pos_+1);
  }

  /**
   * The offset is relative to the cursor, so peek(1) gives the same token as peek(), with no
   * bounds check.
   */
  public Token  peek(int i) { 
    return (Token) tokens_.get(pos_+i);
  }

  public Token next() {
   
    if (peek() == null) return null;
    return (Token) tokens_.get(++pos_);
  }  

  public boolean isAdjacent(Token first,Token second) {
    if (first.pos_ == second.pos_ -1) return true; 
    return false;
  }

}
