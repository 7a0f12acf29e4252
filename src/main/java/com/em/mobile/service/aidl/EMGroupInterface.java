/*
 * Carries group calls between processes over Android Binder. The Proxy writes each call into a
 * Parcel tagged with a transaction code, and the Stub unpacks it in the same order and calls the
 * matching method on its implementation. Three calls take an EmGroup, which is sent behind an int
 * flag of 1, or 0 for null. The others take strings, and one also takes an int. The descriptor,
 * the codes and the argument order form the contract both sides must share. Each Proxy call blocks
 * and gets back only a possible exception.
 */
package com.em.mobile.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.em.mobile.aidl.EmGroup;

public interface EMGroupInterface
  extends IInterface
{
  public abstract void AddGroupInfo(EmGroup group)
    throws RemoteException;
  
  public abstract void DoEnd(String value)
    throws RemoteException;
  
  public abstract void DoTicked(String value)
    throws RemoteException;
  
  public abstract void GetGroupListInfo(EmGroup group)
    throws RemoteException;
  
  public abstract void ShowGroupInvitation(EmGroup group)
    throws RemoteException;
  
  /**
   * The wire order is string, int, then three strings, and the Stub reads in exactly that order.
   */
  public abstract void addGroupListOneByOne(String value1, int number, String value2, String value3, String value4)
    throws RemoteException;
  
  /**
   * The six strings are written and read by position only, so parameter order alone ties each
   * value to its meaning across the call.
   */
  public abstract void addGroupMemberOneByOne(String value1, String value2, String value3, String value4, String value5, String value6)
    throws RemoteException;
  
  public abstract void handleGroupID(String value1, String value2)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements EMGroupInterface
  {
    /**
     * This token is checked on every request. The literal is repeated in each method, so every
     * copy must match.
     */
    private static final String DESCRIPTOR = "com.em.mobile.service.aidl.EMGroupInterface";
    /**
     * The codes span 1 to 8, and their numbering differs from declaration order. The Proxy and the
     * Stub share these constants, so a changed value breaks clients built against the old
     * numbering.
     */
    static final int TRANSACTION_AddGroupInfo = 5;
    static final int TRANSACTION_DoEnd = 7;
    static final int TRANSACTION_DoTicked = 6;
    static final int TRANSACTION_GetGroupListInfo = 3;
    static final int TRANSACTION_ShowGroupInvitation = 4;
    static final int TRANSACTION_addGroupListOneByOne = 2;
    static final int TRANSACTION_addGroupMemberOneByOne = 1;
    static final int TRANSACTION_handleGroupID = 8;
    
    public Stub()
    {
      attachInterface(this, "com.em.mobile.service.aidl.EMGroupInterface");
    }
    
    /**
     * A null binder gives null. A binder attached in this process under the descriptor gives the
     * implementation directly, with no marshalling. Any other binder is wrapped in a new Proxy.
     */
    public static EMGroupInterface asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.em.mobile.service.aidl.EMGroupInterface");
      if ((localInterface != null) && ((localInterface instanceof EMGroupInterface))) {
        return (EMGroupInterface)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Shared by the three EmGroup cases. Because it is a local variable, each transaction starts
      // with null and keeps null when the flag read is 0.
      EmGroup group = null;
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface descriptor query
      case INTERFACE_TRANSACTION: 
        // The reply carries only the descriptor,
        // with no exception header.
        reply.writeString("com.em.mobile.service.aidl.EMGroupInterface");
        return true;
      case TRANSACTION_addGroupMemberOneByOne: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        // These six left-to-right reads match the Proxy's six writes. One read too few or too many
        // would misalign every later value.
        addGroupMemberOneByOne(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_addGroupListOneByOne: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        // Left-to-right evaluation of the arguments keeps the readInt in second place, where the
        // Proxy wrote the int.
        addGroupListOneByOne(data.readString(), data.readInt(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_GetGroupListInfo: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        if (data.readInt() != 0) {
          group = EmGroup.CREATOR.createFromParcel(data);
        }
        GetGroupListInfo(group);
        reply.writeNoException();
        return true;
      case TRANSACTION_ShowGroupInvitation: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        // For example, ShowGroupInvitation(null) on the Proxy writes flag 0, so this test fails
        // and the implementation receives null. With a group the flag is 1, and CREATOR rebuilds
        // the group from the bytes that follow.
        if (data.readInt() != 0) {
          group = EmGroup.CREATOR.createFromParcel(data);
        }
        ShowGroupInvitation(group);
        reply.writeNoException();
        return true;
      case TRANSACTION_AddGroupInfo: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        if (data.readInt() != 0) {
          group = EmGroup.CREATOR.createFromParcel(data);
        }
        AddGroupInfo(group);
        reply.writeNoException();
        return true;
      case TRANSACTION_DoTicked: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        // DoTicked and DoEnd use the same layout of one string and differ only in their code, so
        // swapping codes 6 and 7 would silently swap the two calls.
        DoTicked(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_DoEnd: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        DoEnd(data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_handleGroupID: 
        data.enforceInterface("com.em.mobile.service.aidl.EMGroupInterface");
        handleGroupID(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      }
    }
    
    /**
     * The client-side form for a remote binder. Each method obtains two Parcels, writes the token
     * and arguments, and transacts with flags 0 so the caller blocks. It then rethrows any remote
     * exception and recycles both Parcels.
     */
    private static class Proxy
      implements EMGroupInterface
    {
      /**
       * The remote binder handle; asBinder returns this handle rather than the Proxy.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public void AddGroupInfo(EmGroup group)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          // A flag of 1 comes before the group's own fields, while 0 alone stands for null,
          // matching the Stub's readInt test.
          if (group != null) {
            data.writeInt(1);
            group.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_AddGroupInfo, data, reply, 0);
          // Rethrows an exception recorded by the service side, and returns normally after
          // writeNoException.
          reply.readException();
        }
        finally
        {
          // Recycled in finally so the pooled Parcels are returned even when transact throws.
          reply.recycle();
          data.recycle();
        }
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void DoEnd(String value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          data.writeString(value);
          this.mRemote.transact(TRANSACTION_DoEnd, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void DoTicked(String value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          data.writeString(value);
          this.mRemote.transact(TRANSACTION_DoTicked, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void GetGroupListInfo(EmGroup group)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          if (group != null) {
            data.writeInt(1);
            group.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_GetGroupListInfo, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void ShowGroupInvitation(EmGroup group)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          if (group != null) {
            data.writeInt(1);
            group.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_ShowGroupInvitation, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void addGroupListOneByOne(String value1, int number, String value2, String value3, String value4)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          data.writeString(value1);
          // The int goes second, between value1 and value2, where the Stub's readInt expects it.
          data.writeInt(number);
          data.writeString(value2);
          data.writeString(value3);
          data.writeString(value4);
          this.mRemote.transact(TRANSACTION_addGroupListOneByOne, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void addGroupMemberOneByOne(String value1, String value2, String value3, String value4, String value5, String value6)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          data.writeString(value1);
          data.writeString(value2);
          data.writeString(value3);
          data.writeString(value4);
          data.writeString(value5);
          data.writeString(value6);
          this.mRemote.transact(TRANSACTION_addGroupMemberOneByOne, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.em.mobile.service.aidl.EMGroupInterface";
      }
      
      public void handleGroupID(String value1, String value2)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMGroupInterface");
          data.writeString(value1);
          data.writeString(value2);
          this.mRemote.transact(TRANSACTION_handleGroupID, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
